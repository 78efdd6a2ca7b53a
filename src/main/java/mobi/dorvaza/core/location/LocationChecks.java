/*
 * Static checks built on the platform's LocationManager and Location. isFresh is true only when
 * both the recency test and the accuracy test pass. isLocationEnabled is true when either the GPS
 * provider or the network provider is on.
 */
package mobi.dorvaza.core.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Whether a location can be trusted for "near me": recent (ten minutes) and accurate (200 m).
 */
public final class LocationChecks {
	/**
	 * Ten minutes in milliseconds, compared with the fix's wall-clock time, so a fix taken 11
	 * minutes ago fails.
	 */
	private static final long RECENT = 10 * 60 * 1000L;
	private static final float ACCURATE = 200f;

	private LocationChecks() {
	}

	public static boolean isLocationEnabled(Context context) {
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static boolean isRecent(Location location) {
		return System.currentTimeMillis() - location.getTime() <= RECENT;
	}

	public static boolean isAccurate(Location location) {
		// A fix that reports no accuracy is never accurate, whatever getAccuracy returns.
		return location.hasAccuracy() && location.getAccuracy() <= ACCURATE;
	}

	public static boolean isFresh(Location location) {
		return isRecent(location) && isAccurate(location);
	}
}
