/*
 * Runs on the UI thread once an action request succeeds, storing the received action on the
 * interstitial and passing it to loadA. Any exception, such as a failed cast of the data, resets
 * the state to INIT and reports INTERNAL_ERROR as a failed action.
 */
package com.inmobi.analytics.actions;

import com.inmobi.analytics.actions.IMAnalyticsAction.IMActionState;
import com.inmobi.analytics.actions.IMAnalyticsAction.IMErrorCode;
import com.inmobi.analytics.container.AnalyticsWebView;
import com.inmobi.analytics.container.IMAnalyticsActionPrivate;
import com.inmobi.commons.internal.Log;

class ActionLoadRunnable implements Runnable {
	final ActionRequestCallback parent;
	final Object data;
	ActionLoadRunnable(ActionRequestCallback parent, Object data) {
		this.parent = parent;
		this.data = data;
	}
	@Override
	public void run() {
		try {
			parent.interstitial.newAction = (IMAnalyticsActionPrivate) data;
			// The web view is created once and then reused, because loadA's HTML branch calls it
			// without a null check.
			if (parent.interstitial.maWebView == null) {
				parent.interstitial.maWebView = new AnalyticsWebView(
						parent.interstitial.mActivity,
						parent.interstitial.analyticswebviewlistener, true,
						false);
			}

			parent.interstitial.loadA(parent.interstitial.newAction);
		} catch (Exception e) {
			Log.debug("InMobiAnalyticsSDK_3.8.1", "Error retrieving action");
			parent.interstitial.actionState = IMActionState.INIT;
			parent.interstitial.performCallbackNotification(
					IMAnalyticsInterstitial.LISTENER_EVENT_ACTION_FAILED,
					IMErrorCode.INTERNAL_ERROR, null);
		}

	}
}
