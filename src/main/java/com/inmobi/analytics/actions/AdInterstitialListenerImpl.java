/*
 * Passes events from the ad interstitial that loadA creates for "ad" actions back into the
 * interstitial. Show, dismiss and load go through mHandler, so InterstitialHandlerCallback first
 * sets ACTIVE, AWAITING_ACTION or INIT, or READY, and then notifies the listener, as on the web
 * view path. Failure and leaving the app are reported directly.
 */
package com.inmobi.analytics.actions;

import com.inmobi.analytics.actions.IMAnalyticsAction.IMActionState;
import com.inmobi.analytics.actions.IMAnalyticsAction.IMErrorCode;
import com.inmobi.androidsdk.IMAdInterstitial;
import com.inmobi.androidsdk.IMAdInterstitialListener;
import com.inmobi.androidsdk.IMAdRequest;

class AdInterstitialListenerImpl implements IMAdInterstitialListener {
	final IMAnalyticsInterstitial interstitial;
	AdInterstitialListenerImpl(IMAnalyticsInterstitial interstitial) {
		this.interstitial = interstitial;
	}

	@Override
	public void onShowAdScreen(IMAdInterstitial adInterstitial) {
		interstitial.mHandler.obtainMessage(IMAnalyticsInterstitial.MSG_ACTION_SHOW).sendToTarget();
	}

	@Override
	public void onDismissAdScreen(IMAdInterstitial adInterstitial) {
		interstitial.mHandler.obtainMessage(IMAnalyticsInterstitial.MSG_ACTION_CLOSED).sendToTarget();
	}

	@Override
	public void onAdRequestFailed(IMAdInterstitial adInterstitial, IMAdRequest.ErrorCode error) {
		// INIT lets loadAction start a new request, and the ad's own error code is replaced by
		// INTERNAL_ERROR.
		interstitial.actionState = IMActionState.INIT;
		interstitial.performCallbackNotification(IMAnalyticsInterstitial.LISTENER_EVENT_ACTION_FAILED, IMErrorCode.INTERNAL_ERROR, null);
	}

	@Override
	public void onAdRequestLoaded(IMAdInterstitial adInterstitial) {
		interstitial.mHandler.obtainMessage(IMAnalyticsInterstitial.MSG_ACTION_READY).sendToTarget();
	}
	
	@Override
	public void onLeaveApplication(IMAdInterstitial adInterstitial) {
		// Leaving the app changes no state.
		interstitial.performCallbackNotification(IMAnalyticsInterstitial.LISTENER_EVENT_ACTION_LEAVE, null, null);

	}
}
