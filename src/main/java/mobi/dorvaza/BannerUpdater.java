/*
 * Decides whether the monetization banner is shown and, during a trial, what remaining time it
 * reports. The banner is hidden when there is no license, when the license is purchased, or when
 * the stored visibility preference is true. Otherwise a trial gets the limited-time label,
 * background and icon, and any other license gets the expired ones.
 */
package mobi.dorvaza;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.dorvaza.monetization.License;
import mobi.dorvaza.monetization.LicenseStatus;
import mobi.dorvaza.ru.R;

class BannerUpdater implements Runnable {
	final ConversationActivity activity;
	final License license;
	final View banner;
	final TextView label;

	BannerUpdater(ConversationActivity activity, License license, View banner, TextView label) {
		this.activity = activity;
		this.license = license;
		this.banner = banner;
		this.label = label;
	}

	@Override public void run() {
		if (license == null) {
			banner.setVisibility(View.GONE);
		} else if (LicenseStatus.isPurchased(license)) {
			banner.setVisibility(View.GONE);
		} else {
			// A stored true hides the banner. When the preference is unset, the default false
			// leaves it visible.
			boolean hidden = activity.getBooleanPreference("mobi.dorvaza.preferences.BANNER_VISIBILITY", false);
			if (hidden) {
				banner.setVisibility(View.GONE);
			} else {
				banner.setVisibility(View.VISIBLE);

				if (LicenseStatus.isTrial(license)) {
					final long expiries = LicenseStatus.getExpiry(license);
					// Whole days left, measured with a 30-second margin before expiry. For an
					// expiry 36 hours away, (36h − 30s) / 24h gives 1 day. When days come out as 0
					// or less, the count falls back to hours and then to minutes. For 50 minutes
					// left, days and hours are both 0 and minutes is (50min − 30s) / 1min = 49.
					final int days = (int) ((expiries - System.currentTimeMillis() - 30000) / (24 * 3600 * 1000));
					if (days > 0) {
						final String count = activity.getResources().getQuantityString(R.plurals.days, days, days);
						label.setText(String.format(activity.getString(R.string.monetization_banner_label_trial), count));
					} else {
						final int hours = (int) ((expiries - System.currentTimeMillis() - 30000) / (3600 * 1000));
						if (hours > 0) {
							final String count = activity.getResources().getQuantityString(R.plurals.hours, hours, hours);
							label.setText(String.format(activity.getString(R.string.monetization_banner_label_trial), count));
						} else {
							final int minutes = (int) ((expiries - System.currentTimeMillis() - 30000) / (60 * 1000));
							final String count = activity.getResources().getQuantityString(R.plurals.minutes, minutes, minutes);
							label.setText(String.format(activity.getString(R.string.monetization_banner_label_trial), count));
						}
					}
					// The trial background and icon are set whichever unit the label ended up
					// using.
					banner.findViewById(R.id.background).setBackgroundResource(R.drawable.bg_trial_limited);
					((ImageView) banner.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_trial_limited);
				} else {
					label.setText(activity.getString(R.string.push_banner_label_expired));
					banner.findViewById(R.id.background).setBackgroundResource(R.drawable.bg_trial_expired);
					((ImageView) banner.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_trial_expired);
				}
			}
		}
	}
}
