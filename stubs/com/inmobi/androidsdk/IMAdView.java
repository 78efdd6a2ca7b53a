package com.inmobi.androidsdk;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the InMobi ads SDK's banner view (an outside ad service). It shows nothing and
 * fills every request: a load reports completion on the UI thread.
 */
public class IMAdView extends View {
	public static final int INMOBI_AD_UNIT_320X50 = 1;
	public static final int INMOBI_AD_UNIT_300X250 = 2;
	public static final int INMOBI_AD_UNIT_468X60 = 3;
	public static final int INMOBI_AD_UNIT_728X90 = 4;

	private final Activity activity;
	private IMAdListener listener;

	public IMAdView(Activity activity, int adUnit, String appId) {
		// adUnit and appId are ignored, so this view has no ad size, unlike the SDK's banner.
		super(activity);
		this.activity = activity;
	}

	public void setIMAdListener(IMAdListener listener) {
		this.listener = listener;
	}

	/** The stand-in never refreshes by itself, whatever the interval. */
	public void setRefreshInterval(int refreshInterval) {
	}

	public void loadNewAd(IMAdRequest request) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAdRequestCompleted(IMAdView.this);
				}
			}
		});
	}
}
