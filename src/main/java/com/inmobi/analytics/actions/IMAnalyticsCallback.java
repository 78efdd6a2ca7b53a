/*
 * Callback pair an app implements to learn the outcome of an action; each method receives the
 * response built from the page's answer.
 */
package com.inmobi.analytics.actions;

/**
 * Registered per action type with IMAnalyticsInterstitial.addIMAnalyticsCallback. Told on the UI
 * thread whether the user accepted or rejected an action of that type.
 */
public interface IMAnalyticsCallback {
	public void onAcceptAction(IMAnalyticsActionResponse response);

	public void onRejectAction(IMAnalyticsActionResponse response);
}
