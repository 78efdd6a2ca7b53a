/*
 * Calls the one listener method that matches an event code, on the UI thread where
 * performCallbackNotification posts it. The error code is read only for a failed action, and the
 * content block only for a custom action. Any other code does nothing.
 */
package com.inmobi.analytics.actions;

import com.inmobi.analytics.actions.IMAnalyticsAction.IMErrorCode;

class ListenerEventRunnable implements Runnable {
	final IMAnalyticsInterstitial interstitial;
	final int event;
	final IMErrorCode errorCode;
	final String nativeCustomAction;
	public ListenerEventRunnable(IMAnalyticsInterstitial interstitial,
			int event, IMErrorCode errorCode, String nativeCustomAction) {
		super();
		this.interstitial = interstitial;
		this.event = event;
		this.errorCode = errorCode;
		this.nativeCustomAction = nativeCustomAction;
	}
	@Override
	public void run() {
		switch(event) {
		case IMAnalyticsInterstitial.LISTENER_EVENT_ACTION_LEAVE:
			// listener is read again when this runs, not when the event was posted, so it must
			// still be set at that point.
			interstitial.listener.onLeaveApplication(interstitial);
			break;

		case IMAnalyticsInterstitial.LISTENER_EVENT_ACTION_LOADED:
			interstitial.listener.onActionLoaded(interstitial);
			break;

		case IMAnalyticsInterstitial.LISTENER_EVENT_ACTION_FAILED:
			interstitial.listener.onActionFailed(interstitial, errorCode);
			break;

		case IMAnalyticsInterstitial.LISTENER_EVENT_SHOW_ACTION_SCREEN:
			interstitial.listener.onShowActionScreen(interstitial);
			break;

		case IMAnalyticsInterstitial.LISTENER_EVENT_DISMISS_ACTION_SCREEN:
			interstitial.listener.onDismissActionScreen(interstitial);
			break;

		case IMAnalyticsInterstitial.LISTENER_EVENT_CUSTOM_ACTION:
			interstitial.listener.onCustomActionLoaded(interstitial, nativeCustomAction);
			break;
		}
	}
}
