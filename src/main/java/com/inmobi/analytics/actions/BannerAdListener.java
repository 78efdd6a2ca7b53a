/*
 * Turns banner ad view events into the banner's listener notifications, each sent straight through
 * performCallbackNotification with no handler step in between.
 */
package com.inmobi.analytics.actions;

import com.inmobi.analytics.actions.IMAnalyticsAction.IMActionState;
import com.inmobi.analytics.actions.IMAnalyticsAction.IMErrorCode;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;

/**
 * The banner's event codes 100 to 103 (loaded, failed, show, dismiss) have the interstitial's
 * values; its leave code, 104, is the banner's own.
 */
class BannerAdListener implements IMAdListener {
	final IMAnalyticsBanner banner;
	BannerAdListener(IMAnalyticsBanner banner) {
		this.banner = banner;
	}
	@Override
	public void onAdRequestCompleted(IMAdView adView) {
		// Completion resets the state to INIT just as failure does, and no READY state is set on
		// this path.
		banner.actionState = IMActionState.INIT;
		banner.performCallbackNotification(IMAnalyticsBanner.LISTENER_EVENT_ACTION_LOADED, null, null);
	}
	
	@Override
	public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode) {
		// Any ad error code is reported as INTERNAL_ERROR.
		banner.actionState = IMActionState.INIT;
		banner.performCallbackNotification(
				IMAnalyticsBanner.LISTENER_EVENT_ACTION_FAILED,
				IMErrorCode.INTERNAL_ERROR,
				null);
		
	}
	
	/**
	 * Show and dismiss leave the state untouched. In the interstitial, by contrast, the handler
	 * sets ACTIVE on show and AWAITING_ACTION or INIT on dismiss.
	 */
	@Override
	public void onDismissAdScreen(IMAdView adView) {
		banner.performCallbackNotification(IMAnalyticsBanner.LISTENER_EVENT_ACTION_DISMISS, null, null);
	}
	@Override
	public void onLeaveApplication(IMAdView adView) {
		banner.performCallbackNotification(IMAnalyticsBanner.LISTENER_EVENT_ACTION_LEAVE, null, null);
	}
	
	@Override
	public void onShowAdScreen(IMAdView adView) {
		banner.performCallbackNotification(IMAnalyticsBanner.LISTENER_EVENT_ACTION_SHOW, null, null);
	}
}
