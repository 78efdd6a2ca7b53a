/*
 * Holds one Location for the whole process behind a lazily created singleton, and every access
 * goes through the instance's monitor. accepts is the only way the held fix changes.
 * lastKnownLocation offers it each provider's cached fix and then reads back whichever fix
 * survived. The singleton keeps the application context, not the caller's context.
 */
package mobi.dorvaza.core.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Keeps the best location the app has seen: a newer fix replaces an older one once it is two
 * minutes newer, or sooner when it is at least as accurate.
 */
public final class LocationTracker {
	private static final long NEWER = 2 * 60 * 1000L;
	private static LocationTracker instance;

	private final Context context;
	private Location location;

	private LocationTracker(Context context) {
		this.context = context;
	}

	public static synchronized LocationTracker getInstance(Context context) {
		if (instance == null) {
			instance = new LocationTracker(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized Location getLocation() {
		return location;
	}

	/**
	 * Keeps the location when it is better than the one held; null is never kept.
	 */
	public synchronized boolean accepts(Location candidate) {
		if (candidate == null) {
			return false;
		}
		if (location != null) {
			// Worked cases, with the held fix at time 0 and 50 m. A candidate 60 s later at 30 m
			// is kept, because it is not older and at least as accurate. One 60 s later at 80 m is
			// rejected. One 3 minutes later is kept at any accuracy. An older candidate is
			// rejected, because a negative newer is below NEWER and fails newer >= 0.
			final long newer = candidate.getTime() - location.getTime();
			// A held fix without accuracy loses to any fix that is not older; a candidate without
			// accuracy never matches a held fix that has one.
			final boolean asAccurate = !location.hasAccuracy()
					|| candidate.hasAccuracy() && candidate.getAccuracy() <= location.getAccuracy();
			if (newer < NEWER && !(newer >= 0 && asAccurate)) {
				return false;
			}
		}
		location = candidate;
		return true;
	}

	/**
	 * The tracker's location, after offering it the providers' last known fixes.
	 */
	public static Location lastKnownLocation(Context context) {
		final LocationTracker tracker = getInstance(context);
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// getProviders(false) lists disabled providers too; providers with no cached fix give
		// null, which accepts ignores.
		for (String provider : manager.getProviders(false)) {
			tracker.accepts(manager.getLastKnownLocation(provider));
		}
		return tracker.getLocation();
	}
}
