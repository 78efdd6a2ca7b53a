package com.google.analytics.tracking.android;

import android.app.Activity;

/**
 * Stand-in for Google Analytics v2's EasyTracker (an outside analytics service): one tracker for
 * the app; an activity's start is tracked as a screen view. Hits are only logged, so dispatch has
 * nothing to send.
 */
public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void activityStart(Activity activity) {
		tracker.trackView(activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
	}

	public void dispatch() {
	}
}
