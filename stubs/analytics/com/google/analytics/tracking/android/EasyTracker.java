/*
 * Stand-in for the analytics service's EasyTracker (an outside library that is not served here).
 * It only keeps count of the activities that are started and not yet stopped; nothing is sent.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static EasyTracker instance;
	private int activeActivities;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public synchronized void activityStart(Activity activity) {
		activeActivities++;
	}

	public synchronized void activityStop(Activity activity) {
		activeActivities--;
	}
}
