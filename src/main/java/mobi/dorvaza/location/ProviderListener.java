/*
 * Forwards each fix from the LocationManager to the tracker of the LocationService it was built
 * with, where accepts decides whether it replaces the held fix. Status, enable and disable events
 * change nothing.
 */
package mobi.dorvaza.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Hands one provider's updates to the service's tracker.
 */
final class ProviderListener implements LocationListener {
	private final LocationService service;

	ProviderListener(LocationService service) {
		this.service = service;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The boolean result is dropped, so a rejected fix is simply discarded.
		service.tracker.accepts(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
