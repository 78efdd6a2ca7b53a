/*
 * Connects web view callbacks to the interstitial. Only leaving the application is reported, as
 * LISTENER_EVENT_ACTION_LEAVE through performCallbackNotification. Show and dismiss are empty
 * here, because those transitions reach the interstitial as the handler messages requested in
 * loadA and showAction.
 */
package com.inmobi.analytics.actions;

import com.inmobi.commons.internal.Log;
import com.inmobi.re.container.IMWebView;
import com.inmobi.re.container.mraidimpl.ResizeDimensions;

class WebViewActionListener implements IMWebView.IMWebViewListener {
	final IMAnalyticsInterstitial interstitial;
	WebViewActionListener(IMAnalyticsInterstitial interstitial) {
		this.interstitial = interstitial;
	}
	@Override
	public void onShowAdScreen() {

	}

	@Override
	public void onLeaveApplication() {
		Log.debug("InMobiAnalyticsSDK_3.8.1", "Giving onLeave Callback to publisher");
		interstitial.performCallbackNotification(
				IMAnalyticsInterstitial.LISTENER_EVENT_ACTION_LEAVE, null, null);
	}

	@Override
	public void onError() {

	}

	@Override
	public void onDismissAdScreen() {

	}

	@Override
	public void onExpand() {

	}

	@Override
	public void onExpandClose() {

	}

	@Override
	public void onResize(ResizeDimensions dimensions) {

	}

	@Override
	public void onResizeClose() {

	}
}
