/*
 * Holds process-wide static state read by the uploader, database and network classes. That state
 * is the context and user agent set from outside, plus the started flag. It also offers small
 * device, JSON and ping helpers. Nothing here synchronizes; the started flag is guarded only by
 * the class lock in AnalyticsNetworkManager.startInstance.
 */
package com.inmobi.analytics.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.inmobi.analytics.events.AnalyticsEvents.IMItemType;
import com.inmobi.commons.internal.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shared state and helpers of the SDK: the application context, the WebView user agent, the
 * device facts sent with action requests, JSON for attribute maps, and the tracking ping.
 */
public class AnalyticsUtils {
	/**
	 * Null until set from outside; while null, requests go without a User-Agent header.
	 */
	public static String WEBVIEW_USERAGENT = null;
	private static Context context = null;
	/** True once the event uploader has been started. */
	private static boolean startHandle = false;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		AnalyticsUtils.context = context;
	}

	public static boolean getStartHandle() {
		return startHandle;
	}

	public static void setStartHandle(boolean startHandle) {
		AnalyticsUtils.startHandle = startHandle;
	}

	public static String convertToJSON(Map<String, String> map) {
		return new JSONObject(map).toString();
	}

	/** CONSUMABLE, DURABLE and PERSONALIZATION are sent as "1", "2" and "3". */
	public static String convertItemType(IMItemType itemType) {
		// The code follows the enum's declaration order, so reordering IMItemType changes what is
		// sent, and a null type throws.
		return Integer.toString(itemType.ordinal() + 1);
	}

	public static String getUDID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAppVersion(Context context) {
		try {
			// Flag 0 asks for no extra package data, and only the version name of this app's own
			// package is read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getScreenWidth(Context context) {
		// Pixel sizes come from the current display metrics, so width and height swap when the
		// orientation changes.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static float getDeviceDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Requests a tracking URL and drops the reply. Runs on the ping worker's thread; a failure is
	 * only logged.
	 */
	public static void asyncPingInternal(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (WEBVIEW_USERAGENT != null)
				connection.setRequestProperty("User-Agent", WEBVIEW_USERAGENT);
			// Asking for the response code is what sends the request, a GET by default, and the
			// body is never read.
			Log.debug("InMobiAnalyticsSDK_3.8.1", "Ping " + url + ": " + connection.getResponseCode());
			connection.disconnect();
		} catch (Exception e) {
			Log.debug("InMobiAnalyticsSDK_3.8.1", "Error pinging " + url, e);
		}
	}

	/**
	 * The SDK reads no server-side setting: its event and action URLs are fixed in
	 * AnalyticsPingQueue, whose setters nothing calls. So there is nothing to fetch.
	 */
	public static void updateConfigFromServer() {
	}
}
