/*
 * Delivers an action response to its registered callback on the UI thread. Only an accepted
 * response sets isGivenCallback, which makes a later dismissal move to AWAITING_ACTION and lets
 * registerPing send a goal ping through the web view.
 */
package com.inmobi.analytics.actions;

class ActionResponseRunnable implements Runnable {
	final IMAnalyticsInterstitial interstitial;
	final IMAnalyticsActionResponse response;
	final IMAnalyticsCallback callback;
	ActionResponseRunnable(IMAnalyticsInterstitial interstitial, IMAnalyticsActionResponse response, IMAnalyticsCallback callback) {
		this.interstitial = interstitial;
		this.response = response;
		this.callback = callback;
	}
	@Override
	public void run() {
		if (response.getAcceptorReject()) {
			interstitial.isGivenCallback.set(true);
			callback.onAcceptAction(response);
		} else {
			callback.onRejectAction(response);
		}
	}
}
