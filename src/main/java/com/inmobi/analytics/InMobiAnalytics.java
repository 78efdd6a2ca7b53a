/*
 * Forwards session and item calls from the app to the AnalyticsEvents singleton and does nothing
 * when that singleton cannot be had. Only startSession passes a context to getInstance. The other
 * calls pass null and depend on an instance created earlier.
 */
package com.inmobi.analytics;

import android.content.Context;

import com.inmobi.analytics.events.AnalyticsEvents;
import com.inmobi.analytics.events.AnalyticsEvents.IMItemType;
import com.inmobi.commons.InMobi;

import java.util.Map;

/**
 * Static facade over AnalyticsEvents for the app. The session is started with the app id given to
 * InMobi.initialize. Calls made before any startSession have no context and are dropped.
 */
public class InMobiAnalytics {

	public static void startSession(Context context) {
		AnalyticsEvents events = AnalyticsEvents.getInstance(context);
		if (events != null)
			events.startSession(InMobi.getAppId(), null);
	}

	public static void endSession() {
		AnalyticsEvents events = AnalyticsEvents.getInstance(null);
		if (events != null)
			events.endSession(null);
	}

	/**
	 * All arguments pass through unchanged, with no checks on quantity or price here.
	 */
	public static void acquireItem(String itemName, IMItemType itemType, int quantity,
			double quantityPrice, String currencyType, int levelid, Map<String, String> eventMap) {
		AnalyticsEvents events = AnalyticsEvents.getInstance(null);
		if (events != null)
			events.acquireItem(itemName, itemType, quantity, quantityPrice, currencyType, levelid, eventMap);
	}

	public static void consumeItem(String itemName, IMItemType itemType, int quantity,
			int levelid, Map<String, String> eventMap) {
		AnalyticsEvents events = AnalyticsEvents.getInstance(null);
		if (events != null)
			events.consumeItem(itemName, itemType, quantity, levelid, eventMap);
	}
}
