package com.inmobi.androidsdk;

/**
 * Stand-in for the InMobi ads SDK's interstitial listener (an outside ad service).
 */
public interface IMAdInterstitialListener {
	void onShowAdScreen(IMAdInterstitial adInterstitial);

	void onDismissAdScreen(IMAdInterstitial adInterstitial);

	void onAdRequestFailed(IMAdInterstitial adInterstitial, IMAdRequest.ErrorCode errorCode);

	void onAdRequestLoaded(IMAdInterstitial adInterstitial);

	void onLeaveApplication(IMAdInterstitial adInterstitial);
}
