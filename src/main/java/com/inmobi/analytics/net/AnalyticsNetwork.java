/*
 * Builds a form-style request describing the app, device and wanted callbacks, posts it on a
 * background thread to the action URL held by AnalyticsPingQueue, and turns the XML reply into an
 * IMAnalyticsActionPrivate. requestAction starts a RequestThread, which calls buildRequestUrl,
 * then AnalyticsNetworkCommon.setupConnection and postData, then fetchAction, which reads the body
 * and hands it to parseAction. The result reaches the HttpRequestCallback as code 0 with the
 * action, or code 1 with NO_FILL when the reply has no action element and NETWORK_ERROR for any
 * other exception. The stored Activity is used for display rotation and metrics, and its
 * application context for everything else.
 */
package com.inmobi.analytics.net;

import android.app.Activity;
import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.inmobi.analytics.actions.IMAnalyticsAction;
import com.inmobi.analytics.actions.IMAnalyticsCallback;
import com.inmobi.analytics.container.IMAnalyticsActionPrivate;
import com.inmobi.analytics.util.AnalyticsPingQueue;
import com.inmobi.analytics.util.AnalyticsUtils;
import com.inmobi.commons.internal.InternalSDKUtil;
import com.inmobi.commons.internal.Log;
import com.inmobi.commons.uid.UID;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The class {@code AnalyticsNetwork} performs http requests to fetch
 * action responses.
 * 
 * @hide
 * 
 */

public class AnalyticsNetwork {

	/**
	 * Used only by getOrientation; the constructor dereferences it, so a null activity throws
	 * there.
	 */
	private Activity localCtx = null;
	Context appContext = null;
	/**
	 * Supplies the per-request u-id-key value in buildRequestUrl.
	 */
	private Random random = new Random();

	public AnalyticsNetwork(Activity activityReference) {
		localCtx = activityReference;
		appContext = activityReference.getApplicationContext();
	}

	public void requestAction(final AnalyticsNetworkCommon.HttpRequestCallback requestCallback,
			String appId, final String adSpaceName,
			final Map<String, IMAnalyticsCallback> callbackMap) {
		// Returns at once; the callback is invoked later on the new thread, not on the caller's
		// thread.
		new RequestThread(this, appId, adSpaceName, callbackMap, requestCallback)
				.start();
	}

	final IMAnalyticsActionPrivate fetchAction(
			AnalyticsNetworkCommon common, HttpURLConnection connection)
			throws Exception {
		BufferedReader reader = null;
		Log.debug("InMobiAnalyticsSDK_3.8.1",
				"Http Status Code: " + connection.getResponseCode());
		// Only a 200 body is read; any other status disconnects and throws, which RequestThread
		// reports as NETWORK_ERROR.
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

			try {
				reader = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), "UTF-8"));
				String line;
				StringBuilder builder = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					// Each line gets a trailing newline, so the logged and parsed text ends with
					// one even if the body did not.
					builder.append(line).append("\n");
				}
				String actionResponse = builder.toString();
				Log.debug("InMobiAnalyticsSDK_3.8.1",
						"Action Response: " + actionResponse);
				// The whole body is first held as a string so it can be logged, then parsed from
				// that in-memory copy.
				return parseAction(new BufferedReader(new InputStreamReader(
						new ByteArrayInputStream(actionResponse.getBytes()),
						"UTF-8")));
			} finally {
				// Runs even when parsing throws, so the connection and reader are released on
				// NO_FILL as well.
				connection.disconnect();
				common.closeResource(reader);
			}
		} else {
			android.util.Log.v("InMobiAnalyticsSDK_3.8.1", "Invalid Request. ");
			connection.disconnect();
			throw new Exception("Server did not return 200");
		}
	}

	private IMAnalyticsActionPrivate parseAction(BufferedReader reader)
			throws Exception {
		boolean actionElementFound = false;
		// text collects the current element's content and is reset on every start and end tag.
		String elementName = null, actionParamName = null, text = "";
		Log.debug("InMobiAnalyticsSDK_3.8.1", "Doing XML parsing");
		IMAnalyticsActionPrivate action = new IMAnalyticsActionPrivate();
		XmlPullParserFactory pullParserFactory;
		pullParserFactory = XmlPullParserFactory.newInstance();
		pullParserFactory.setNamespaceAware(true);
		XmlPullParser parser = pullParserFactory.newPullParser();
		parser.setInput(reader);
		int eventType = parser.getEventType();

		// The loop uses nextToken, so CDATA comes as separate CDSECT events instead of being
		// merged into TEXT. An entity such as &amp; also comes as its own ENTITY_REF event, so an
		// element's text is gathered from its TEXT and ENTITY_REF events.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				elementName = parser.getName();
				text = "";
				if (elementName != null
						&& elementName.equalsIgnoreCase("action")) {
					// The type comes from the action element's type attribute; seeing any action
					// element is what marks the reply as valid.
					action.setActionType(parser.getAttributeValue(null, "type"));
					actionElementFound = true;
				}
				if (elementName != null
						&& elementName.equalsIgnoreCase("param")) {
					// The key is remembered so the text that follows inside this param can be
					// matched against it.
					actionParamName=parser.getAttributeValue(null, "key");
				}
				if (elementName != null && elementName.equalsIgnoreCase("slot")) {
					action.setBannerWidth(parser.getAttributeValue(null, "w"));
					action.setBannerHeight(parser.getAttributeValue(null, "h"));
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				// Clearing the name stops whitespace between elements from being written into the
				// previous element's field.
				elementName = null;
				text = "";
			} else if (eventType == XmlPullParser.CDSECT) {
				// CDATA goes to setCdataBlock whatever element encloses it.
				action.setCdataBlock(parser.getText());
			} else if (eventType == XmlPullParser.TEXT || eventType == XmlPullParser.ENTITY_REF) {
				// For gs containing a&amp;b, the events TEXT a, ENTITY_REF &, TEXT b give text a,
				// a&, a&b, and each step re-sets the URL, so the last call carries the full value.
				text += parser.getText();
				if (elementName != null && elementName.equalsIgnoreCase("gs")) {
					action.setGsUrl(text);
				} else if (elementName != null
						&& elementName.equalsIgnoreCase("gf")) {
					action.setGfUrl(text);
				} else if (elementName != null
						&& elementName.equalsIgnoreCase("i")) {
					action.setIUrl(text);
				} else if (elementName != null
						&& elementName.equalsIgnoreCase("c")) {
					action.setCUrl(text);
				} else if (elementName != null
						&& elementName.equalsIgnoreCase("param")) {
					// Only a param whose key is nwid, in any case, sets the network id; other
					// params are ignored.
					if(actionParamName.equalsIgnoreCase("nwid"))
					action.setNetworkId(text);
				}
			}
			eventType = parser.nextToken();
		}
		//If a bad response is received
		if(!actionElementFound)
			throw new Exception("NO_FILL");
		// The NO_FILL message thrown above is the exact string RequestThread compares to choose
		// its error code.
		return action;
	}

	/**
	 * Produces key=value pairs joined by &, posted as the body; only u-id-map is URL-encoded here,
	 * while the other values are appended as given.
	 */
	final String buildRequestUrl(Context context, String appId,
			String adSpaceName, Map<String, IMAnalyticsCallback> callbackMap) {
		StringBuilder builder = new StringBuilder();
		builder.append("app_id=");
		builder.append(appId);
		if (AnalyticsUtils.getUDID(context) != null) {
			builder.append("&uid=");
			builder.append(AnalyticsUtils.getUDID(context));
		}

		builder.append("&u-id-key=");
		// The same random key string is sent as u-id-key and passed to getUidMap, and u-key-ver is
		// fixed at 1.
		String keyString = Integer.toString(random.nextInt());
		builder.append(keyString);
		InternalSDKUtil.initialize(context);
		String uidString = UID.commons.getUidMap(null, null, 0, keyString);
		if (uidString != null) {
			builder.append("&u-id-map=");
			builder.append(AnalyticsNetworkCommon.getURLEncoded(uidString));
		}
		builder.append("&u-key-ver=");
		builder.append("1");
		builder.append("&slot_id=");
		builder.append(adSpaceName);
		builder.append("&do=");
		builder.append(getOrientation());
		if (AnalyticsUtils.getAppVersion(context) != null) {
			builder.append("&av=");
			builder.append(AnalyticsUtils.getAppVersion(context));
		}
		builder.append("&sv=");
		builder.append("3.8.1");
		builder.append("&sw=");
		builder.append(AnalyticsUtils.getScreenWidth(context));
		builder.append("&sh=");
		builder.append(AnalyticsUtils.getScreenHeight(context));
		builder.append("&sd=");
		builder.append(AnalyticsUtils.getDeviceDensity(context));
		builder.append("&sa=");
		builder.append(joinMapKeys(callbackMap));
		builder.append("&locale=");
		builder.append(Locale.getDefault().toString());
		return builder.toString();
	}

	/**
	 * Turns display rotation into "1" or "0", shifting rotation by one step on devices flagged by
	 * getWhetherTablet. Phone 720x1280 at rotation 0 gives case 0 and "1"; a 1280x800 device at
	 * rotation 0 is flagged, becomes 1 and gives "0"; flagged rotation 3 wraps to 0 and gives "1".
	 */
	private String getOrientation() {

		int aScreenOrientation = InternalSDKUtil
				.getDisplayRotation(((WindowManager) localCtx
						.getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay());

		Boolean whetherTablet = false;

		whetherTablet = getWhetherTablet(
				aScreenOrientation,
				localCtx.getResources().getDisplayMetrics().widthPixels,
				localCtx.getResources().getDisplayMetrics().heightPixels);

		if (whetherTablet) {
			aScreenOrientation++;
			if (aScreenOrientation > 3)
				aScreenOrientation = 0;
		}
		switch (aScreenOrientation) {
		case 0:
		case 2:
			return "1";

		case 1:
		case 3:
			return "0";
		}
		// Reached only for a rotation outside 0 to 3, which falls back to "0".
		return "0";
	}

	private String joinMapKeys(
			Map<String, IMAnalyticsCallback> aCallbackMap) {
		// Keys are joined with commas in the map's iteration order; a null or empty map yields an
		// empty string.
		StringBuilder aBuilder = new StringBuilder();
		int aCount = 0;

		if (aCallbackMap != null) {
			for (String eventName : aCallbackMap.keySet()) {
				if (aCount != 0) {
					aBuilder.append(",");
				}
				aBuilder.append(eventName);
				aCount++;
			}
		}
		return (aCount > 0 ? aBuilder.toString() : "");
	}

	// Custom function to correctly fetch ScreenOrientation.
	public static boolean getWhetherTablet(int aScreenOrientation,
			int width, int height) {
		// True when the current size disagrees with a portrait-natural device at this rotation:
		// wider than tall at 0 or 180 degrees, or taller than wide at 90 or 270; a square screen
		// is never flagged.
		boolean bReversedScreen = (width > height);
		boolean whetherTablet = false;
		if (bReversedScreen) {
			if ((aScreenOrientation == Surface.ROTATION_0)
					|| (aScreenOrientation == Surface.ROTATION_180)) {
				whetherTablet = true;
			}
		} else if (width < height) {
			if ((aScreenOrientation == Surface.ROTATION_90)
					|| (aScreenOrientation == Surface.ROTATION_270)) {
				whetherTablet = true;
			}
		}
		return whetherTablet;
	}

	/**
	 * Carries one request's arguments so the network work runs off the caller's thread.
	 */
	static class RequestThread extends Thread {
		final AnalyticsNetwork network;
		final String appId;
		final String adSpaceName;
		final Map callbackMap;
		final AnalyticsNetworkCommon.HttpRequestCallback requestCallback;

		RequestThread(final AnalyticsNetwork network,
				final String appId, final String adSpaceName,
				final Map callbackMap,
				final AnalyticsNetworkCommon.HttpRequestCallback requestCallback) {
			this.network = network;
			this.appId = appId;
			this.adSpaceName = adSpaceName;
			this.callbackMap = callbackMap;

			this.requestCallback = requestCallback;
		}

		@Override
		public void run() {
			try {
				Log.debug("InMobiAnalyticsSDK_3.8.1",
						"Action URL: "
								+ AnalyticsPingQueue.getInstance()
										.getActionUrl());
				// The application context is passed here, while orientation still reads the
				// activity held by network.
				String requestString = network.buildRequestUrl(network.appContext, appId,
						adSpaceName, callbackMap);
				Log.debug("InMobiAnalyticsSDK_3.8.1", requestString);
				AnalyticsNetworkCommon common = new AnalyticsNetworkCommon();
				HttpURLConnection connection = common
						.setupConnection(AnalyticsPingQueue.getInstance()
								.getActionUrl());
				common.postData(connection, requestString);
				IMAnalyticsActionPrivate action = network.fetchAction(common,
						connection);
				// Code 0 signals success and carries the parsed action.
				requestCallback.notifyResult(0, action);
			} catch (Exception e) {
				Log.debug("InMobiAnalyticsSDK_3.8.1",
						"Exception Retriving Action");
				// Only the exact NO_FILL message maps to NO_FILL; parse errors, timeouts and
				// non-200 replies all become NETWORK_ERROR.
				if (e != null && "NO_FILL".equals(e.getMessage())) {
					requestCallback
							.notifyResult(1,
									IMAnalyticsAction.IMErrorCode.NO_FILL);
				} else
					requestCallback.notifyResult(1,
							IMAnalyticsAction.IMErrorCode.NETWORK_ERROR);
			}
		}

	}
}
