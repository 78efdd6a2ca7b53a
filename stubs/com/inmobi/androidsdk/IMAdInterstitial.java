package com.inmobi.androidsdk;

import android.app.Activity;

/**
 * Stand-in for the InMobi ads SDK's interstitial (an outside ad service). It fills every request;
 * showing it has nothing to display, so the screen is shown and dismissed at once.
 */
public class IMAdInterstitial {
	private final Activity activity;
	private IMAdInterstitialListener listener;

	public IMAdInterstitial(Activity activity, String appId) {
		// appId is ignored here, whereas the SDK sends it with each ad request.
		this.activity = activity;
	}

	public void setIMAdInterstitialListener(IMAdInterstitialListener listener) {
		this.listener = listener;
	}

	public void loadNewAd(IMAdRequest request) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAdRequestLoaded(IMAdInterstitial.this);
				}
			}
		});
	}

	public void show() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onShowAdScreen(IMAdInterstitial.this);
					listener.onDismissAdScreen(IMAdInterstitial.this);
				}
			}
		});
	}
}
