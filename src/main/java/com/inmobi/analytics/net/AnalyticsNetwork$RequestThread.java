package com.inmobi.analytics.net;

import com.inmobi.analytics.actions.IMAnalyticsAction;
import com.inmobi.analytics.actions.IMAnalyticsAction.IMErrorCode;
import com.inmobi.analytics.container.IMAnalyticsActionPrivate;
import com.inmobi.analytics.util.AnalyticsPingQueue;
import com.inmobi.commons.internal.Log;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Runs one action request. Both the success path and the exception path end in a
 * requestCallback.notifyResult call.
 */
class AnalyticsNetwork$RequestThread extends Thread {
	final AnalyticsNetwork network;
	final String appId;
	final String adSpaceName;
	final Map callbackMap;
	final AnalyticsNetworkCommon.HttpRequestCallback requestCallback;

	AnalyticsNetwork$RequestThread(final AnalyticsNetwork network,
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
			String requestString = network.buildRequestUrl(network.appContext, appId,
					adSpaceName, callbackMap);
			Log.debug("InMobiAnalyticsSDK_3.8.1", requestString);
			AnalyticsNetworkCommon common = new AnalyticsNetworkCommon();
			HttpURLConnection connection = common
					.setupConnection(AnalyticsPingQueue.getInstance()
							.getActionUrl());
			// Request parameters go through postData, not into the action URL.
			common.postData(connection, requestString);
			IMAnalyticsActionPrivate action = network.fetchAction(common,
					connection);
			// Status 0 carries the parsed action, and status 1 carries an error code.
			requestCallback.notifyResult(0, action);
		} catch (Exception e) {
			Log.debug("InMobiAnalyticsSDK_3.8.1",
					"Exception Retriving Action");
			// Only the "NO_FILL" message from parseAction maps to NO_FILL. Every other failure,
			// including non-200 replies and parse errors, is reported as NETWORK_ERROR.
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
