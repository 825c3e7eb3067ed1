/*
 * Keeps two counts from one Application's activity lifecycle callbacks: how many activities are
 * resumed now, and how many instances of each activity class are alive. init registers the single
 * shared instance with the application, first dropping any earlier application's registration and
 * the counts gathered there. After that the platform drives the on… callbacks, and isForeground,
 * isBackground and isMainActivityRunning only read the counts. The counts live only in memory.
 */
package com.zalvazo.childrenwatch.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks whether any of the app's activities is resumed, and which activities exist, through the
 * activity lifecycle callbacks that AppApplication installs with init.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

	/**
	 * Single shared tracker, created lazily by get; init and get hand out the same object.
	 */
	private static Foreground sInstance;

	/**
	 * Resume callbacks minus pause callbacks seen since the last init; onActivityPaused keeps it
	 * from going below 0.
	 */
	private int mResumed;
	/** Live (created, not destroyed) activities by class name. */
	private final Map<String, Integer> mLive = new HashMap<String, Integer>();

	private Application mApplication;

	/** Starts tracking the application's activities; a repeated call for the same one changes nothing. */
	public static Foreground init(Application application) {
		Foreground foreground = get();
		// Identity comparison, so passing the same application again never registers the callbacks
		// a second time.
		if (foreground.mApplication != application) {
			if (foreground.mApplication != null) {
				foreground.mApplication.unregisterActivityLifecycleCallbacks(foreground);
			}
			foreground.mApplication = application;
			// Counts gathered for a previous application say nothing about the new one, so both
			// start empty.
			foreground.mResumed = 0;
			foreground.mLive.clear();
			application.registerActivityLifecycleCallbacks(foreground);
		}
		return foreground;
	}

	/** The tracker; before init it sees no activity and reports background. */
	public static Foreground get() {
		if (sInstance == null) {
			sInstance = new Foreground();
		}
		return sInstance;
	}

	public boolean isForeground() {
		return mResumed > 0;
	}

	public boolean isBackground() {
		return !isForeground();
	}

	/** True while the app's MainActivity has been created and not yet destroyed. */
	public boolean isMainActivityRunning(Context context) {
		// The key is a fully qualified class name, as onActivityCreated stores it, so only a
		// MainActivity in the package named by the app's package name is found.
		Integer count = mLive.get(context.getPackageName() + ".MainActivity");
		return count != null && count > 0;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		String name = activity.getClass().getName();
		Integer count = mLive.get(name);
		// Several live instances of one class add up: two MainActivity instances give 2, and each
		// destroy takes one off.
		mLive.put(name, count == null ? 1 : count + 1);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		String name = activity.getClass().getName();
		Integer count = mLive.get(name);
		// An activity created before init was never counted, so its destroy adds no entry rather
		// than storing a negative count.
		if (count != null) {
			mLive.put(name, count - 1);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		mResumed++;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// A pause whose resume came before init would otherwise push the count below 0 and make
		// isForeground report false too long.
		if (mResumed > 0) {
			mResumed--;
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
