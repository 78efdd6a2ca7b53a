/*
 * Runs on the UI thread with the result that BannerRequestCallback received for status 0. It
 * stores that result as the banner's newAction and passes the same object to loadA.
 */
package com.inmobi.analytics.actions;

import com.inmobi.analytics.actions.IMAnalyticsAction.IMActionState;
import com.inmobi.analytics.actions.IMAnalyticsAction.IMErrorCode;
import com.inmobi.analytics.container.IMAnalyticsActionPrivate;
import com.inmobi.commons.internal.Log;

/**
 * Unlike ActionLoadRunnable, this creates no web view before loadA. Any exception resets to INIT
 * and reports INTERNAL_ERROR as LISTENER_EVENT_ACTION_FAILED.
 */
class BannerLoadRunnable implements Runnable {
	final BannerRequestCallback parent;
	final Object data;
	BannerLoadRunnable(BannerRequestCallback parent, Object data) {
		this.parent = parent;
		this.data = data;
	}
	@Override
	public void run() {
		try {
			// The cast fails for anything that is not an IMAnalyticsActionPrivate, and that
			// exception is caught below and reported as a failure.
			parent.banner.newAction = (IMAnalyticsActionPrivate) data;
			parent.banner.loadA(parent.banner.newAction);
		} catch (Exception e) {
			Log.debug("InMobiAnalyticsSDK_3.8.1", "Error retrieving action");
			parent.banner.actionState = IMActionState.INIT;
			parent.banner.performCallbackNotification(
					IMAnalyticsBanner.LISTENER_EVENT_ACTION_FAILED,
					IMErrorCode.INTERNAL_ERROR, null);
		}
	}
}
