/*
 * Calls the activity's refreshBanner whenever the license-available or license-unavailable
 * broadcast arrives. The filter is built once in the constructor, and each register must be
 * matched by an unregister on the same activity.
 */
package mobi.dorvaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class LicenseReceiver extends BroadcastReceiver {
	final ConversationActivity activity;
	private IntentFilter filter = new IntentFilter();

	LicenseReceiver(ConversationActivity activity) {
		this.activity = activity;
		filter.addAction("mobi.dorvaza.monetization.intent.action.LICENSE_AVAILABLE");
		filter.addAction("mobi.dorvaza.monetization.intent.action.LICENSE_UNAVAILABLE");
	}

	public void register() {
		activity.registerReceiver(this, filter);
	}

	public void unregister() {
		activity.unregisterReceiver(this);
	}

	@Override public void onReceive(Context context, Intent intent) {
		activity.refreshBanner();
	}
}
