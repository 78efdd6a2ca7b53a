/*
 * Loads the license for "mobi.dorvaza.tts.VOICE" off the main thread, then updates the trial
 * banner on the main thread. A missing or purchased license hides the banner. A trial license
 * shows the time left in its largest whole unit plus the limited styling; any other license shows
 * the expired label and styling.
 */
package mobi.dorvaza;

import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.dorvaza.monetization.License;
import mobi.dorvaza.monetization.LicenseManager;
import mobi.dorvaza.monetization.LicenseStatus;
import mobi.dorvaza.ru.R;

class TrialBannerTask extends AsyncTask<Void, Void, License> {

	final ShortcutsActivity activity;
	final View bannerView;
	final TextView labelView;

	TrialBannerTask(ShortcutsActivity activity, View bannerView, TextView labelView) {
		this.activity = activity;
		this.bannerView = bannerView;
		this.labelView = labelView;
	}

	@Override
	protected License doInBackground(Void... params) {
		// Runs on AsyncTask's worker thread, keeping the license lookup off the UI thread.
		return loadLicense(params);
	}

	@Override
	protected void onPostExecute(License result) {
		// Runs on the main thread, so the views may be changed here.
		updateBanner(result);
	}

	protected License loadLicense(Void... params) {
		LicenseManager lm = LicenseManager.getInstance(activity);
		License license = lm.getLicenseForPackage("mobi.dorvaza.tts.VOICE");
		return license;
	}

	protected void updateBanner(License license) {
		super.onPostExecute(license);
		if (license == null) {
			bannerView.setVisibility(View.GONE);
		} else if (LicenseStatus.isPurchased(license)) {
			bannerView.setVisibility(View.GONE);
		} else {
			bannerView.setVisibility(View.VISIBLE);
			if (LicenseStatus.isTrial(license)) {
				// Subtracts a 30-second margin; an expiry exactly 2 days away gives just under 2
				// days, shown as 1 day.
				long remained = LicenseStatus.getExpiry(license) - System.currentTimeMillis() - 30 * DateUtils.SECOND_IN_MILLIS;
				int left;
				// Integer division truncates: 50 hours left gives 2 days.
				left = (int) (remained / DateUtils.DAY_IN_MILLIS);
				if (left > 0) {
					String days = activity.getResources().getQuantityString(R.plurals.days, left, left);
					labelView.setText(String.format(activity.getString(R.string.monetization_banner_label_trial), days));
				} else {
					// Reached when under a day remains: 90 minutes gives 1 hour.
					left = (int) (remained / DateUtils.HOUR_IN_MILLIS);
					if (left > 0) {
						String hours = activity.getResources().getQuantityString(R.plurals.hours, left, left);
						labelView.setText(String.format(activity.getString(R.string.monetization_banner_label_trial), hours));
					} else {
						// Reached when under an hour remains: 20 minutes gives 20 minutes,
						// formatted even when the count is not positive.
						left = (int) (remained / DateUtils.MINUTE_IN_MILLIS);
						String minutes = activity.getResources().getQuantityString(R.plurals.minutes, left, left);
						labelView.setText(String.format(activity.getString(R.string.monetization_banner_label_trial), minutes));
					}
				}
				bannerView.setBackgroundResource(R.drawable.bg_trial_limited);
				((ImageView) bannerView.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_trial_limited);
			} else {
				labelView.setText(activity.getString(R.string.push_banner_label_expired));
				bannerView.setBackgroundResource(R.drawable.bg_trial_expired);
				((ImageView) bannerView.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_trial_expired);
			}
		}
	}
}
