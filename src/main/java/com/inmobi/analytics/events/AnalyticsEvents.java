package com.inmobi.analytics.events;

import android.content.Context;
import android.util.Log;

import com.inmobi.analytics.db.AnalyticsEventsQueue;
import com.inmobi.analytics.db.AnalyticsFunctions;
import com.inmobi.analytics.net.AnalyticsNetworkManager;
import com.inmobi.analytics.util.AnalyticsUtils;
import com.inmobi.commons.internal.InternalSDKUtil;

import java.util.Map;

/**
 * The class exposes methods to track user data
 *
 */
public class AnalyticsEvents {

	/**
	 * Holds the application context, never an activity. It is set once, on the first call with a
	 * non-null context.
	 */
	private static Context appContext = null;

	private static AnalyticsEvents instance = null;
	private AnalyticsEventsQueue evtQueue;

	private AnalyticsEvents() {
	}

	/**
	 * Get the Analytics singleton object.
	 * 
	 * @param context
	 *            A {@link android.content.Context Context}
	 * @return the singleton object if the context is not null.
	 */

	public synchronized static AnalyticsEvents getInstance(Context context) {
		// Once appContext is set, later calls ignore their context argument. A null context
		// returns null only before the first successful call.
		if (appContext == null) {
			if (context != null)
				appContext = context.getApplicationContext();
			else
				return null;
			// The shared helpers get the same application context, and only on that first
			// successful call.
			AnalyticsUtils.setContext(appContext);
			InternalSDKUtil.setContext(appContext);
		}
		// set the global user-agent.
		if (AnalyticsUtils.WEBVIEW_USERAGENT == null)
			AnalyticsUtils.WEBVIEW_USERAGENT = InternalSDKUtil
					.getUserAgent(appContext);
		// The config fetch and the start-handle reset run once per process, when the singleton is
		// first built.
		if (instance == null) {
			instance = new AnalyticsEvents();
			AnalyticsUtils.updateConfigFromServer();

			AnalyticsUtils.setStartHandle(false);
		}
		// The queue and the network manager are fetched again on every call, not only on the
		// first.
		instance.evtQueue = AnalyticsEventsQueue.getInstance();
		AnalyticsNetworkManager.startInstance();
		return instance;

	}

	/**
	 * 
	 * startSession() gets the publisher ready to start collecting analytics
	 * information This function must be called after getInstance() and before
	 * any other starts.
	 * 
	 * @param inmobAppID
	 *            InMobi appID String
	 * @param eventMap
	 *            - user defined data
	 */
	public void startSession(String inmobAppID, Map<String, String> eventMap) {

		// Whitespace-only IDs are rejected like empty ones. The error is only logged, and nothing
		// is thrown to the caller.
		if (inmobAppID == null || inmobAppID.trim().equals(""))
			logError("appid cannot be null or empty");
		else
			try {
				AnalyticsFunctions func = new AnalyticsFunctions(
						AnalyticsFunctions.FunctionName.SS);
				func.setAttributeMap(eventMap);
				func.setAppid(inmobAppID);
				// The function is added before processing is asked for, so it is already queued
				// when processFunctions runs.
				evtQueue.addElement(func);
				evtQueue.processFunctions();
			} catch (Exception e) {
				// Any exception while queuing is logged and not rethrown.
				Log.d("InMobiAnalyticsSDK_3.8.1", "Init exception", e);
			}

	}

	/**
	 * 
	 * endSession() ends the session and notifies IMAnalytics of the same.
	 */
	public void endSession(Map<String, String> eventMap) {

		// There is no validation here, so a null eventMap is passed through as is.
		AnalyticsFunctions func = new AnalyticsFunctions(AnalyticsFunctions.FunctionName.ES);
		func.setAttributeMap(eventMap);
		evtQueue.addElement(func);
		evtQueue.processFunctions();
	}

	/**
	 * beginSection)_ has to be called when the publisher starts any section
	 * e.g. LEVEL
	 * 
	 * @param levelid
	 *            ID of the level, etc
	 * @param levelName
	 *            - A string type String name of the level
	 */
	public void beginSection(int levelid, String levelName,
			Map<String, String> eventMap) {

		// Only a null name is rejected. A blank name is accepted and sent as a null level name,
		// and levelid is not checked.
		if (levelName == null) {
			logError("arguments cannot be null");
			return;
		} else {
			AnalyticsFunctions func = new AnalyticsFunctions(AnalyticsFunctions.FunctionName.LB);
			func.setAttributeMap(eventMap);
			func.setLevelid(levelid);
			if (levelName.trim().equals(""))
				func.setLevelName(null);
			else
				func.setLevelName(levelName);
			evtQueue.addElement(func);
			evtQueue.processFunctions();
		}
	}

	/**
	 * 
	 * @param levelid
	 *            - ID of the level, etc
	 * @param levelName
	 *            - A string type String name of the level
	 */
	public void endSection(int levelid, String levelName,
			Map<String, String> eventMap) {

		if (levelName == null) {
			logError("arguments cannot be null");
			return;
		} else {
			AnalyticsFunctions func = new AnalyticsFunctions(AnalyticsFunctions.FunctionName.LE);
			func.setAttributeMap(eventMap);
			func.setLevelid(levelid);
			if (levelName.trim().equals(""))
				func.setLevelName(null);
			else
				func.setLevelName(levelName);
			// A section end always carries a null status here.
			func.setLevelStatus(null);
			evtQueue.addElement(func);
			evtQueue.processFunctions();

		}
	}

	/**
	 * 
	 * acquireItem method collects analytics information regarding acquire of an
	 * item by a publisher.
	 * 
	 * @param itemName
	 *            - Item name as String e.g "Gem", "Coin" etc
	 * @param itemType
	 *            - An IMItemType object which indicates the type of Item.
	 * @param quantity
	 *            - A integer value indicating quantity
	 * @param quantityPrice
	 *            - A double value indicating price(in currency) of 1 item.
	 * @param currencyType
	 *            - A string indicating e.g "USD"
	 * @param levelid
	 *            - ID of the level at which the action was done. Set this to
	 *            zero if undefined.
	 * @param eventMap
	 *            - user defined data
	 */
	public void acquireItem(String itemName, IMItemType itemType, int quantity,
			double quantityPrice, String currencyType, int levelid,
			Map<String, String> eventMap) {

		// currencyType may be blank, and is then sent as null, but it may not be null. itemName
		// must be non-blank.
		if (currencyType == null || itemName == null || itemType == null
				|| itemName.trim().equals("")) {
			logError("arguments cannot be null or empty");
			return;
		} else if (quantity < 0 || quantityPrice < 0) {
			logError("arguments cannot be negative");
			return;
		} else {
			AnalyticsFunctions func = new AnalyticsFunctions(AnalyticsFunctions.FunctionName.AI);
			func.setAttributeMap(eventMap);
			func.setItemName(itemName);
			func.setItemType(itemType);
			func.setItemCount(quantity);
			func.setCurrencyAmount(quantityPrice);
			if (currencyType.trim().equals(""))
				func.setCurrencyType(null);
			else
				func.setCurrencyType(currencyType);
			func.setLevelid(levelid);
			evtQueue.addElement(func);
			evtQueue.processFunctions();

		}
	}

	/**
	 * consumeItem method call is used to report on the consumption of an item
	 * by a publisher. In the consumable section, we will be required to report
	 * on the itemName, itemType,quantity.
	 * 
	 * @param itemName
	 *            - Item name as String e.g "Gem", "Coin" etc
	 * @param itemType
	 *            - An IMItemType object which indicates the type of Item.
	 * @param quantity
	 *            - A integer value indicating quantity
	 * @param levelid
	 *            - An int indicating the ID
	 * @param eventMap
	 *            - user defined data
	 */
	public void consumeItem(String itemName, IMItemType itemType, int quantity,
			int levelid, Map<String, String> eventMap) {

		// Unlike acquireItem, no price or currency is recorded.
		if (itemName == null || itemType == null || itemName.trim().equals("")) {
			logError("arguments cannot be null or empty");
			return;
		} else if (quantity < 0) {
			logError("arguments cannot be negative");
			return;
		}

		else {
			AnalyticsFunctions func = new AnalyticsFunctions(AnalyticsFunctions.FunctionName.CI);
			func.setAttributeMap(eventMap);
			func.setItemName(itemName);
			func.setItemType(itemType);
			func.setItemCount(quantity);
			func.setLevelid(levelid);
			evtQueue.addElement(func);
			evtQueue.processFunctions();

		}
	}

	/**
	 * exchangeItem method is used to report on the exchange of goods/currency
	 * for goods/currency by a publisher.
	 * 
	 * @param consumedItemName
	 *            - Item name as String e.g "Gem", "Coin" etc
	 * @param consumedItemType
	 *            - An IMItemType object which indicates the type of Item.
	 * @param consumedItemQuantity
	 *            - A integer value indicating quantity
	 * @param acquiredItemName
	 *            - Item name as String e.g "Gem", "Coin" etc
	 * @param acquiredItemType
	 *            - An IMItemType object which indicates the type of Item.
	 * @param acquiredItemQuantity
	 *            - A integer value indicating quantity
	 * @param levelid
	 *            - ID of the level at which the action was done. Set this to
	 *            zero if undefined.
	 * @param eventMap
	 *            - user defined data
	 */

	public void exchangeItem(String consumedItemName,
			IMItemType consumedItemType, int consumedItemQuantity,
			String acquiredItemName, IMItemType acquiredItemType,
			int acquiredItemQuantity, int levelid, Map<String, String> eventMap) {

		// Both names must be non-blank and both types non-null. Either quantity may be zero.
		if (consumedItemName == null || consumedItemType == null
				|| acquiredItemType == null || acquiredItemName == null
				|| consumedItemName.trim().equals("")
				|| acquiredItemName.trim().equals("")) {
			logError("arguments cannot be null or empty");
			return;
		} else if (consumedItemQuantity < 0 || acquiredItemQuantity < 0) {
			logError("arguments cannot be negative");
			return;
		} else {
			AnalyticsFunctions func = new AnalyticsFunctions(AnalyticsFunctions.FunctionName.EI);
			func.setAttributeMap(eventMap);
			func.setConsumeName(consumedItemName);
			func.setConsumeType(consumedItemType);
			func.setConsumeCount(consumedItemQuantity);
			func.setAcquireName(acquiredItemName);
			func.setAcquireType(acquiredItemType);
			func.setAcquireCount(acquiredItemQuantity);
			func.setLevelid(levelid);
			evtQueue.addElement(func);
			evtQueue.processFunctions();

		}

	}

	/**
	 * This method can be called by the publisher to send custom-event based
	 * information to IMAnalyticsSDK.
	 * 
	 * @param eventName
	 *            - String indicating the String-name of the event.
	 * @param eventMap
	 *            - user defined data
	 */

	public void trackCustomEvent(String eventName, Map<String, String> eventMap) {

		if (eventName == null || eventName.trim().equals("")) {
			logError("arguments cannot be null or empty");
			return;
		} else {
			AnalyticsFunctions func = new AnalyticsFunctions(AnalyticsFunctions.FunctionName.CE);
			func.setAttributeMap(eventMap);
			func.setEventName(eventName);
			evtQueue.addElement(func);
			evtQueue.processFunctions();

		}
	}

	/**
	 * The IllegalArgumentException is created only so it is logged with a stack trace. It never
	 * reaches the caller.
	 */
	private void logError(String errormessage) {
		try {
			throw new java.lang.IllegalArgumentException(errormessage);
		} catch (Exception e) {
			Log.d("InMobiAnalyticsSDK_3.8.1",
					"IllegalArgumentException", e);
		}

	}

	/**
	 * Item category passed to acquireItem, consumeItem and exchangeItem.
	 */
	public static enum IMItemType {
		CONSUMABLE, // e.g Gems, Coins
		DURABLE, // e.g Cars, Weapons, Hats, etc
		PERSONALIZATION
		// e.g User-Defines tell, Recommendation
	}

	/**
	 * Section outcomes. endSection sends a null status rather than one of these.
	 */
	public static enum IMSectionStatus {
		COMPLETED, FAILED, CANCELED
	}
}
