/*
 * Shows the location state while live fixes arrive. Between onStart and onStop it listens to the
 * GPS, network and passive providers. Each fix that LocationTracker accepts is kept and redraws
 * the screen. updateView picks one of two layouts: one that sends the user to location settings,
 * or one that warns about the location passed in the launching intent and shows whether a fresh
 * fix has arrived. The unknown-location button returns the launching intent as a RESULT_OK result.
 */
package mobi.dorvaza.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import mobi.dorvaza.core.location.LocationChecks;
import mobi.dorvaza.core.location.LocationTracker;
import mobi.dorvaza.ru.R;

public class LocationActivity extends Activity implements LocationListener, View.OnClickListener {

	private LocationTracker tracker;
	private LocationManager locationManager;
	/**
	 * Latest fix the tracker accepted; null until one arrives. Only this field decides the ok or
	 * in-progress status.
	 */
	private Location lastLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracker = LocationTracker.getInstance(this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Seeds the screen with the tracker's stored location, passed through the same acceptance
		// check as live fixes.
		onLocationChanged(tracker.getLocation());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Redrawing on every resume picks up location being switched on or off while the activity
		// was hidden, as after the settings button.
		updateView();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Zero interval and zero distance ask for every update. This one listener is removed for
		// all three providers in onStop.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		locationManager.removeUpdates(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_location_disabled: {
				Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			}
			case R.id.btn_location_unknown: {
				// Hands the launching intent back unchanged as the result data.
				setResult(RESULT_OK, getIntent());
				finish();
				break;
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Fixes the tracker rejects are dropped and cause no redraw.
		if (tracker.accepts(location)) {
			lastLocation = location;
			updateView();
		}
	}

	private void updateView() {
		// setContentView runs on every call, so views are looked up and click listeners attached
		// again each time.
		if (!LocationChecks.isLocationEnabled(this)) {
			setContentView(R.layout.ac_location_disabled);
			findViewById(R.id.btn_location_disabled).setOnClickListener(this);
		} else {
			setContentView(R.layout.ac_location_unknown);

			Intent intent = getIntent();
			// The intent's location drives the warning text, while lastLocation drives the status
			// line.
			Location location = intent.getParcelableExtra("mobi.dorvaza.intent.extra.LOCATION");

			TextView locationWarning = (TextView) findViewById(R.id.location_warning);
			TextView locationStatus = (TextView) findViewById(R.id.location_status);
			View locationProgress = findViewById(R.id.location_progress);
			View locationUnknown = findViewById(R.id.btn_location_unknown);

			// When the intent location is present, accurate and recent, no warning is set and the
			// layout's own text stays.
			if (location == null) {
				locationWarning.setText(R.string.location_warning_absent);
			} else if (!LocationChecks.isAccurate(location)) {
				locationWarning.setText(R.string.location_warning_not_accurate);
			} else if (!LocationChecks.isRecent(location)) {
				locationWarning.setText(R.string.location_warning_too_old);
			}

			if (lastLocation != null && LocationChecks.isFresh(lastLocation)) {
				locationStatus.setText(getText(R.string.location_status_ok));
				locationProgress.setVisibility(View.GONE);
			} else {
				locationStatus.setText(getText(R.string.location_status_progress));
				locationProgress.setVisibility(View.VISIBLE);
			}

			locationUnknown.setOnClickListener(this);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// ignored
	}

	@Override
	public void onProviderEnabled(String provider) {
		// ignored
	}

	@Override
	public void onProviderDisabled(String provider) {
		// ignored
	}
}
