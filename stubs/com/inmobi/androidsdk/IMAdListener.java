package com.inmobi.androidsdk;

/**
 * Stand-in for the InMobi ads SDK's banner listener (an outside ad service).
 */
public interface IMAdListener {
	void onAdRequestCompleted(IMAdView adView);

	void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode);

	void onDismissAdScreen(IMAdView adView);

	void onLeaveApplication(IMAdView adView);

	void onShowAdScreen(IMAdView adView);
}
