/*
 * Counts whole seconds from construction on a java.util.Timer thread. It updates an optional
 * progress bar and reports each tick, and the final timeout, to a callback on that thread.
 */
package com.zalvazo.childrenwatch.common;

import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public class ZalvaZoCustomTimer
{
	private int mTimeTick = 0;
	private int mTimeout;
	private ProgressBar mProgressBar = null;
	private Timer mTimer = null;
	private ZalvaZoCustomTimerCallback mCb = null;
	private String mAddress = null;

	private class ProgressTask extends TimerTask
	{

		@Override
		public void run()
		{
			// The first run happens at once, so the first tick is 1. With timeout 3, ticks 1 and 2
			// go to onTick, and tick 3 stops the timer and goes to onTimeout.
			mTimeTick++;
			if (null != mProgressBar)
			{
				mProgressBar.setProgress(mTimeTick);
			}
			if (mTimeTick >= mTimeout)
			{
				stop();

				if (mCb != null)
				{
					mCb.onTimeout(mAddress);
				}
			}
			else
			{
				if (mCb != null)
				{
					mCb.onTick(mAddress, mTimeTick);
				}
			}
		}

	}

	public ZalvaZoCustomTimer(String name, String address,
			ProgressBar progressbar, int timeout, ZalvaZoCustomTimerCallback cb)
	{
		mTimeout = timeout;
		mTimeTick = 0;
		mProgressBar = progressbar;
		mCb = cb;
		mAddress = address;
		mTimer = new Timer(name);
		ProgressTask task = new ProgressTask();
		mTimer.schedule(task, 0, 1000);
	}

	public ZalvaZoCustomTimer(String address, ProgressBar progressbar,
			int timeout, ZalvaZoCustomTimerCallback cb)
	{
		this("ZalvaZoCustomTimer", address, progressbar, timeout, cb);
	}

	public synchronized void stop()
	{
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Resetting to zero restarts the full timeout, provided stop has not run yet.
	 */
	public void resetTimeTick()
	{
		mTimeTick = 0;
	}
}
