/*
 * Moves a successful banner action result onto the activity's UI thread through
 * BannerLoadRunnable, and reports a failed one at once.
 */
package com.inmobi.analytics.actions;

import com.inmobi.analytics.actions.IMAnalyticsAction.IMActionState;
import com.inmobi.analytics.actions.IMAnalyticsAction.IMErrorCode;
import com.inmobi.analytics.net.AnalyticsNetworkCommon.HttpRequestCallback;
import com.inmobi.commons.internal.Log;

/**
 * Follows the same contract as ActionRequestCallback. Status 0 carries the action, and any other
 * status carries an IMErrorCode reported as LISTENER_EVENT_ACTION_FAILED.
 */
class BannerRequestCallback implements HttpRequestCallback {
	final IMAnalyticsBanner banner;
	BannerRequestCallback(IMAnalyticsBanner banner) {
		this.banner = banner;
	}
	@Override
	public void notifyResult(int status, Object result) {
		Log.debug("InMobiAnalyticsSDK_3.8.1", ">>> Got HTTP REQUEST callback. Status: "
				+ status + " ,data=" + result);
		if (status == 0) {
			// Posting through runOnUiThread makes the load run on the UI thread, whatever thread
			// delivers the result.
			banner.mActivity.runOnUiThread(new BannerLoadRunnable(this, result));
		} else {
			// The state returns to INIT before the failure is reported. For a non-zero status the
			// result must be an IMErrorCode, or the cast throws.
			banner.actionState = IMActionState.INIT;
			banner.performCallbackNotification(
					IMAnalyticsBanner.LISTENER_EVENT_ACTION_FAILED,
					(IMErrorCode) result, null);
		}
		
	}
}
