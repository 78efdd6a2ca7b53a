/*
 * Handles the enable, disable and toggle GPS voice commands. It first writes the app's GPS
 * preference through LocationService, then compares it with the system GPS provider state. When
 * the two disagree, the reply is a bubble whose tap opens location settings. When they agree, a
 * text reply says whether the state changed or was already set.
 */
package mobi.dorvaza.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.RemoteViews;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.builtin.LegacyAgent;
import mobi.dorvaza.ru.R;

public class LocationSettingsAgent extends LegacyAgent {

	@Override
	protected void onCommand(Request request) {
		// All other command ids are ignored.
		switch (request.getResIdValue()) {
			case R.id.cmd_navigation_enable_gps:
			case R.id.cmd_navigation_disable_gps:
			case R.id.cmd_navigation_toggle_gps:
				applyGpsCommand(request);
				break;
		}
	}

	public void applyGpsCommand(Request request) {
		// Read before writing, so the toggle can invert it and the replies can tell a change from
		// a no-op.
		boolean oldEnabled = LocationService.isProviderEnabled(this, LocationManager.GPS_PROVIDER);

		boolean newEnabled;
		switch (request.getResIdValue()) {
			case R.id.cmd_navigation_enable_gps:
				newEnabled = true;
				break;
			case R.id.cmd_navigation_disable_gps:
				newEnabled = false;
				break;
			default:
				// Only the toggle command reaches here; it inverts the stored value, so stored
				// true becomes false.
				newEnabled = !oldEnabled;
				break;
		}

		// If LocationService is running, its preference listener starts or stops GPS updates at
		// once.
		LocationService.setProviderEnabled(this, LocationManager.GPS_PROVIDER, newEnabled);

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// The system-wide GPS switch, which is separate from the app preference just written.
		boolean gpsEnabledLocally = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (newEnabled) {
			// The app wants GPS but the system has it off, so the bubble offers location settings
			// to turn it on.
			if (!gpsEnabledLocally) {
				Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Request code 0 and flags 0 make both settings bubbles share one PendingIntent,
				// since their intents are equal.
				PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
				RemoteViews bubble = new RemoteViews(getPackageName(), R.layout.bubble_navigation_gps);
				bubble.setTextViewText(android.R.id.text1, getText(R.string.bubble_navigation_gps_enabled_locally));
				bubble.setOnClickPendingIntent(R.id.bubble_navigation_gps, pi);
				request.reply(new Utterance(bubble, getText(R.string.bubble_navigation_gps_enabled_locally)));
			} else {
				// Both sides are on; oldEnabled tells a fresh enable from one that was already on.
				if (oldEnabled) {
					request.reply(getText(R.string.bubble_navigation_gps_enabled_already));
				} else {
					request.reply(getText(R.string.bubble_navigation_gps_enabled));
				}
			}
		} else {
			// The app turned GPS off but the system still has it on, so the bubble links to
			// settings to switch it off there.
			if (gpsEnabledLocally) {
				Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
				RemoteViews bubble = new RemoteViews(getPackageName(), R.layout.bubble_navigation_gps);
				bubble.setTextViewText(android.R.id.text1, getText(R.string.bubble_navigation_gps_disabled_locally));
				bubble.setOnClickPendingIntent(R.id.bubble_navigation_gps, pi);
				request.reply(new Utterance(bubble, getText(R.string.bubble_navigation_gps_disabled_locally)));
			} else {
				// Both sides are off; oldEnabled true means this command did the switching off.
				if (oldEnabled) {
					request.reply(getText(R.string.bubble_navigation_gps_disabled));
				} else {
					request.reply(getText(R.string.bubble_navigation_gps_disabled_already));
				}
			}
		}
	}
}
