/*
 * Applies the interstitial's state changes for messages from the ad, the web view and
 * registerPing, then notifies the listener where an event applies. A close moves to
 * AWAITING_ACTION when an accepted response is waiting for its goal ping. Otherwise it moves to
 * INIT and drops the web view. The goal-ping message later returns AWAITING_ACTION to INIT.
 */
package com.inmobi.analytics.actions;

import android.os.Handler;
import android.os.Message;

class InterstitialHandlerCallback implements Handler.Callback {
	final IMAnalyticsInterstitial interstitial;
	InterstitialHandlerCallback(IMAnalyticsInterstitial interstitial) {
		this.interstitial = interstitial;
	}
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case IMAnalyticsInterstitial.MSG_ACTION_CLOSED:
			if (interstitial.isGivenCallback.get()) {
				interstitial.actionState = IMAnalyticsAction.IMActionState.AWAITING_ACTION;
			} else {
				interstitial.actionState = IMAnalyticsAction.IMActionState.INIT;
				interstitial.maWebView = null;
			}
			interstitial.performCallbackNotification(IMAnalyticsInterstitial.LISTENER_EVENT_DISMISS_ACTION_SCREEN, null, null);
			
			break;
		case IMAnalyticsInterstitial.MSG_ACTION_SHOW:
			interstitial.actionState = IMAnalyticsAction.IMActionState.ACTIVE;
			interstitial.performCallbackNotification(IMAnalyticsInterstitial.LISTENER_EVENT_SHOW_ACTION_SCREEN, null, null);
			
			break;
		case IMAnalyticsInterstitial.MSG_ACTION_CALLBACK:
			// Responses are dropped once one has been accepted, and a response whose type has no
			// registered callback is ignored.
			if (!interstitial.isGivenCallback.get() && interstitial.callbacks != null) {
				IMAnalyticsActionResponse response = (IMAnalyticsActionResponse) msg.obj;
				IMAnalyticsCallback callback = interstitial.callbacks.get(response.getActionType());
				if (callback != null) {
					interstitial.notifyActionResponse(callback, response);
				}
			}
			
			break;
		case IMAnalyticsInterstitial.MSG_ACTION_READY:
			interstitial.actionState = IMAnalyticsAction.IMActionState.READY;
			interstitial.performCallbackNotification(IMAnalyticsInterstitial.LISTENER_EVENT_ACTION_LOADED, null, null);
			
			break;
		// goal ping sent
		case 405:
			interstitial.isGivenCallback.set(false);
			if (interstitial.actionState == IMAnalyticsAction.IMActionState.AWAITING_ACTION) {
				interstitial.actionState = IMAnalyticsAction.IMActionState.INIT;
				interstitial.maWebView = null;
			}
			
			break;
		}
		// Returning true marks every message as handled, including unknown codes.
		return true;
	}

}
