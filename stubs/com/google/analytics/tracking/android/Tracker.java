package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v2's tracker (an outside analytics service). It sends nothing:
 * each hit is written to the log with the custom dimensions set for it, which then are cleared.
 */
public class Tracker {
	private final Map<Integer, String> customDimensions = new HashMap<Integer, String>();

	public void setCustomDimension(int index, String value) {
		customDimensions.put(index, value);
	}

	public void trackEvent(String category, String action, String label, Long value) {
		Log.d("Tracker", "event " + category + "/" + action + "/" + label + "/" + value + " " + customDimensions);
		customDimensions.clear();
	}

	void trackView(String screen) {
		Log.d("Tracker", "view " + screen);
	}
}
