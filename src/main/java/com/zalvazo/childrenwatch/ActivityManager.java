/*
 * A single lazily created instance keeps a list of weak references in push order. popOneActivity
 * and finishAllActivity walk this list, finish the activities that are still alive, and drop
 * entries whose activity has already been collected.
 */
package com.zalvazo.childrenwatch;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's own stack of open screens (not android.app.ActivityManager). Screens finished by the
 * system back key are never popped, so entries are weak and finished ones are skipped.
 */
public class ActivityManager {

	private static ActivityManager sInstance;

	private final List<WeakReference<Activity>> mActivities = new ArrayList<WeakReference<Activity>>();

	public static synchronized ActivityManager getInstance() {
		if (sInstance == null) {
			sInstance = new ActivityManager();
		}
		return sInstance;
	}

	public void pushOneActivity(Activity activity) {
		mActivities.add(new WeakReference<Activity>(activity));
	}

	/** Finishes the activity and drops it from the stack. */
	public void popOneActivity(Activity activity) {
		// Walks backwards so that removing index i does not shift entries still to be visited;
		// cleared references are removed on the way.
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			Activity item = mActivities.get(i).get();
			if (item == null || item == activity) {
				mActivities.remove(i);
			}
		}
		// finish is skipped for an activity that is already finishing, so calling this from a
		// finish path does not finish it twice.
		if (activity != null && !activity.isFinishing()) {
			activity.finish();
		}
	}

	/** Finishes every activity still on the stack and empties it. */
	public void finishAllActivity() {
		for (WeakReference<Activity> reference : mActivities) {
			Activity activity = reference.get();
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		// Clearing also drops entries whose activities had already been finished elsewhere.
		mActivities.clear();
	}
}
