/*
 * Handler callback bound to one banner that turns the refresh message into a loadAction call.
 */
package com.inmobi.analytics.actions;

import android.os.Handler;
import android.os.Message;

/**
 * Message 500 is the banner's refresh timer: it loads the next action.
 */
class BannerHandlerCallback implements Handler.Callback {
	final IMAnalyticsBanner banner;
	BannerHandlerCallback(IMAnalyticsBanner banner) {
		this.banner = banner;
	}
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 500) {
			banner.loadAction();
			// Returning true marks the message as handled. Any other what returns false, so the
			// Handler's own handleMessage gets it.
			return true;
		}
		return false;
	}
}
