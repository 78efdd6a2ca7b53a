package com.inmobi.analytics.actions;

import com.inmobi.analytics.actions.IMAnalyticsAction.IMActionState;
import com.inmobi.analytics.actions.IMAnalyticsAction.IMErrorCode;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;

/**
 * These raw codes match the interstitial events: 100 loaded, 101 failed, 102 show, 103 dismiss.
 * Code 104 has no interstitial counterpart.
 */
class BannerAdListener implements IMAdListener {
	final IMAnalyticsBanner banner;
	BannerAdListener(IMAnalyticsBanner banner) {
		this.banner = banner;
	}
	@Override
	public void onAdRequestCompleted(IMAdView arg0) {
		// A completed banner request returns to INIT, not READY.
		banner.actionState = IMActionState.INIT;
		banner.performCallbackNotification(100, null, null);
	}
	
	@Override
	public void onAdRequestFailed(IMAdView arg0, IMAdRequest.ErrorCode arg1) {
		banner.actionState = IMActionState.INIT;
		banner.performCallbackNotification(
				101,
				IMErrorCode.INTERNAL_ERROR,
				null);
		
	}
	
	@Override
	public void onDismissAdScreen(IMAdView arg0) {
		banner.performCallbackNotification(103, null, null);
	}
	@Override
	public void onLeaveApplication(IMAdView arg0) {
		banner.performCallbackNotification(104, null, null);
	}
	
	@Override
	public void onShowAdScreen(IMAdView arg0) {
		banner.performCallbackNotification(102, null, null);
	}
}
