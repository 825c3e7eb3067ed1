/*
 * Stops the shared LyRTManager instance whenever any broadcast reaches this receiver. The intent
 * and its ACTION string are never read.
 */
package com.zalvazo.childrenwatch.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvazo.childrenwatch.audio.record.LyRTManager;

public class NotificationBroadcastRecevier extends BroadcastReceiver
{
	public static final String ACTION = "LY.ChildrenWatch.Notification.Action";
	@Override
	public void onReceive(Context context, Intent intent)
	{	
		LyRTManager.getInstance(context.getApplicationContext()).stop();
	}

}
