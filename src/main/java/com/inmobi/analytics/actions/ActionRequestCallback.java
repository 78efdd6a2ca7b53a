/*
 * Receives the result of the request started by loadAction. Status 0 means the result is the
 * action, which is loaded on the UI thread through ActionLoadRunnable. Any other status means the
 * result is an IMErrorCode, and the state goes back to INIT so loadAction accepts a new call.
 */
package com.inmobi.analytics.actions;

import com.inmobi.analytics.actions.IMAnalyticsAction.IMActionState;
import com.inmobi.analytics.actions.IMAnalyticsAction.IMErrorCode;
import com.inmobi.analytics.net.AnalyticsNetworkCommon.HttpRequestCallback;
import com.inmobi.commons.internal.Log;

class ActionRequestCallback implements HttpRequestCallback {
	final IMAnalyticsInterstitial interstitial;
	ActionRequestCallback(IMAnalyticsInterstitial interstitial) {
		this.interstitial = interstitial;
	}
	@Override
	public void notifyResult(int status, Object result) {
		Log.debug("InMobiAnalyticsSDK_3.8.1", ">>> Got HTTP REQUEST callback. Status: "
				+ status + " ,data=" + result);
		if (status == 0) {
			interstitial.mActivity.runOnUiThread(new ActionLoadRunnable(this, result));
		} else {
			interstitial.actionState = IMActionState.INIT;
			interstitial.performCallbackNotification(
					IMAnalyticsInterstitial.LISTENER_EVENT_ACTION_FAILED,
					(IMErrorCode) result, null);
		}
	}
}
