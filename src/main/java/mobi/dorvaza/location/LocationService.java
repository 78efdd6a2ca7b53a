/*
 * Runs location listeners for the GPS, network and passive providers on behalf of other
 * components, driven by intents that arrive in onStartCommand. Removal alarms come back as
 * REMOVE_LISTENER intents that carry the provider name in their data URI. A boolean preference per
 * provider can switch that provider off. Preference changes made elsewhere reach the service
 * through its change listener and take effect at once.
 */
package mobi.dorvaza.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;

import java.util.HashMap;

import mobi.dorvaza.core.location.LocationTracker;
import mobi.dorvaza.util.Logger;

/**
 * Keeps one listener per location provider. Retain, release and binding count users, while ping
 * starts updates briefly. Providers are dropped in stages after the last user leaves, and the
 * service stops once no listener and no user remains.
 */
public final class LocationService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences prefs;
	LocationTracker tracker;
	private LocationManager locationManager;
	private AlarmManager alarmManager;
	private LocationBinder binder;
	/**
	 * Current users from RETAIN intents and bindings; providers stay registered while this is
	 * above zero.
	 */
	private int refCount;

	/**
	 * At most one listener per provider name; an entry here means updates for that provider are
	 * registered.
	 */
	private HashMap<String, ProviderListener> listeners = new HashMap<String, ProviderListener>();

	@Override
	public void onCreate() {
		Logger.log("LocationService.onCreate()");

		super.onCreate();

		prefs = getSharedPreferences(PROVIDERS_PREFERENCES, MODE_PRIVATE);
		// Watching its own provider preferences lets setProviderEnabled, called from elsewhere,
		// start or stop a provider right away.
		prefs.registerOnSharedPreferenceChangeListener(this);

		binder = new LocationBinder(this);

		tracker = LocationTracker.getInstance(this);

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_PING)) {
			onPing();
		} else if (action.equals(ACTION_RETAIN)) {
			onRetain();
		} else if (action.equals(ACTION_RELEASE)) {
			onRelease();
		} else if (action.equals(ACTION_REMOVE_LISTENER)) {
			// The provider is the scheme-specific part of the URI from createRemovalIntent; for
			// example, location.provider:gps gives gps.
			removeListener(intent.getData().getSchemeSpecificPart());
		}

		// NOT_STICKY keeps the system from recreating the service with a null intent after it is
		// killed.
		return START_NOT_STICKY;
	}

	private void onPing() {
		Logger.log("LocationService.onPing(): %d, %s", refCount, tracker.getLocation());

		// With users present a ping does nothing, so it never schedules removals under an active
		// user.
		if (refCount == 0) {
			requestAllUpdates();
			scheduleAllRemovals();
		}
	}

	private void onRetain() {
		Logger.log("LocationService.onRetain(): %d, %s", refCount, tracker.getLocation());

		// Only the first user starts providers; later users just raise the count.
		if (refCount == 0) {
			requestAllUpdates();
		}
		refCount++;
	}

	private void onRelease() {
		// Logs the count as it will be after the decrement.
		Logger.log("LocationService.onRelease(): %d, %s", refCount - 1, tracker.getLocation());

		refCount--;

		// Removals are scheduled only when the count lands exactly on zero.
		if (refCount == 0) {
			scheduleAllRemovals();
		}
	}

	private void removeListener(String provider) {
		removeUpdates(provider);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding counts as a user by sending a RETAIN intent to the service itself. The count
		// therefore changes later, in onStartCommand, not inside onBind.
		retain(this);

		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		release(this);

		// Returning true makes the next bind call onRebind, which retains again to balance the
		// release here.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		retain(this);
	}

	@Override
	public void onDestroy() {
		Logger.log("LocationService.onDestroy()");

		prefs.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		assert sharedPreferences == prefs;

		assert LocationManager.GPS_PROVIDER.equals(key) || LocationManager.NETWORK_PROVIDER.equals(key) || LocationManager.PASSIVE_PROVIDER.equals(key);

		// A missing key counts as enabled, the same default used by requestUpdates and
		// isProviderEnabled.
		final boolean enabled = sharedPreferences.getBoolean(key, true);

		Logger.log("LocationService.onSharedPreferenceChanged() provider: %s, enabled: %s", key, enabled);

		if (enabled) {
			if (LocationManager.GPS_PROVIDER.equals(key)) {
				requestUpdates(LocationManager.GPS_PROVIDER, GPS_UPDATES_INTERVAL, GPS_UPDATES_DISTANCE);
			} else if (LocationManager.NETWORK_PROVIDER.equals(key)) {
				requestUpdates(LocationManager.NETWORK_PROVIDER, NETWORK_UPDATES_INTERVAL, NETWORK_UPDATES_DISTANCE);
			} else if (LocationManager.PASSIVE_PROVIDER.equals(key)) {
				requestUpdates(LocationManager.PASSIVE_PROVIDER, PASSIVE_UPDATES_INTERVAL, PASSIVE_UPDATES_DISTANCE);
			}
			// With no users the providers run only until the scheduled removals fire, as after a ping.
			if (refCount == 0) {
				scheduleAllRemovals();
			}
		} else {
			// Disabling drops the listener at once; if that leaves none and there are no users,
			// removeUpdates stops the service.
			removeUpdates(key);
		}
	}

	private void requestAllUpdates() {
		requestUpdates(LocationManager.GPS_PROVIDER, GPS_UPDATES_INTERVAL, GPS_UPDATES_DISTANCE);
		requestUpdates(LocationManager.NETWORK_PROVIDER, NETWORK_UPDATES_INTERVAL, NETWORK_UPDATES_DISTANCE);
		requestUpdates(LocationManager.PASSIVE_PROVIDER, PASSIVE_UPDATES_INTERVAL, PASSIVE_UPDATES_DISTANCE);
	}

	/**
	 * Skips providers the device lacks or the preference disables. Otherwise it cancels any
	 * pending removal alarm and registers a listener unless one exists. The interval is in
	 * milliseconds and the distance in metres, as LocationManager takes them.
	 */
	private void requestUpdates(String provider, int interval, int distance) {
		Logger.log("LocationService.requestUpdates(): %s", provider);

		if (!locationManager.getAllProviders().contains(provider)) {
			Logger.log("LocationService.requestUpdates(): %s unavailable", provider);
			return;
		}

		if (!prefs.getBoolean(provider, true)) {
			Logger.log("LocationService.requestUpdates(): %s disabled", provider);
			return;
		}

		PendingIntent removeListener = createRemovalIntent(provider);
		// A pending removal alarm for the provider is cancelled, whether or not its listener is
		// still registered.
		alarmManager.cancel(removeListener);

		if (listeners.containsKey(provider)) {
			Logger.log("LocationService.requestUpdates(): %s already registered", provider);
			return;
		}

		ProviderListener listener = new ProviderListener(this);
		// Recorded in the map before registering, so removeUpdates can find the listener and
		// unregister it.
		listeners.put(provider, listener);

		locationManager.requestLocationUpdates(provider, interval, distance, listener);
	}

	/**
	 * Removal is staged: GPS stops at once, network after 5 minutes, and passive after 15 minutes,
	 * so the other two keep delivering fixes after GPS has stopped.
	 */
	private void scheduleAllRemovals() {
		scheduleRemoval(LocationManager.GPS_PROVIDER, 0);
		scheduleRemoval(LocationManager.NETWORK_PROVIDER, NETWORK_PROVIDER_DELAY);
		scheduleRemoval(LocationManager.PASSIVE_PROVIDER, PASSIVE_PROVIDER_DELAY);
	}

	private void scheduleRemoval(String provider, int delay) {
		// A zero delay removes the listener at once. Any other delay sets an RTC alarm, which does
		// not wake the device, at wall-clock now plus the delay; for network that is now plus
		// 300000 ms.
		if (delay == 0) {
			removeUpdates(provider);
		} else {
			long when = System.currentTimeMillis() + delay;
			PendingIntent removeListener = createRemovalIntent(provider);
			alarmManager.set(AlarmManager.RTC, when, removeListener);
		}
	}

	private void removeUpdates(String provider) {
		Logger.log("LocationService.removeUpdates(): %s", provider);

		ProviderListener listener = listeners.remove(provider);
		if (listener != null) {
			locationManager.removeUpdates(listener);
		}

		// Checked after every removal, even when the provider had no listener; users still holding
		// the service keep it, and its count, until they release it.
		if (listeners.isEmpty() && refCount == 0) {
			Logger.log("LocationService.removeUpdates(): %s was last", provider);
			stopSelf();
		}
	}

	/**
	 * Providers differ only in the data URI, and the request code and flags are both 0. Calling
	 * this again for the same provider therefore gives a matching PendingIntent, so cancel in
	 * requestUpdates clears an alarm that scheduleRemoval set.
	 */
	private PendingIntent createRemovalIntent(String provider) {
		Uri uri = Uri.parse("location.provider:" + provider);
		Intent removeListener = new Intent(LocationService.this, LocationService.class);
		removeListener.setAction(ACTION_REMOVE_LISTENER);
		removeListener.setData(uri);
		return PendingIntent.getService(this, 0, removeListener, 0);
	}

	public static final String PROVIDERS_PREFERENCES = "mobi.dorvaza.location.preferences.PROVIDERS";
	public static final String ACTION_PING = "mobi.dorvaza.location.intent.action.PING";
	public static final String ACTION_RETAIN = "mobi.dorvaza.location.intent.action.RETAIN";
	public static final String ACTION_RELEASE = "mobi.dorvaza.location.intent.action.RELEASE";
	public static final String ACTION_REMOVE_LISTENER = "mobi.dorvaza.location.intent.action.REMOVE_LISTENER";

	private static final int GPS_UPDATES_INTERVAL = 5000;
	private static final int GPS_UPDATES_DISTANCE = 50;

	private static final int NETWORK_UPDATES_INTERVAL = 5000;
	private static final int NETWORK_UPDATES_DISTANCE = 50;

	private static final int PASSIVE_UPDATES_INTERVAL = 5000;
	private static final int PASSIVE_UPDATES_DISTANCE = 50;

	/**
	 * 300000 ms and 900000 ms. These are ints, added to the current time in scheduleRemoval.
	 */
	private static final int NETWORK_PROVIDER_DELAY = 1000 * (60 * 5); // 5 min
	private static final int PASSIVE_PROVIDER_DELAY = 1000 * (60 * 15); // 15 min

	/**
	 * Starts the service if it is not running; each retain must be matched by one release, or the
	 * count never returns to zero.
	 */
	public static void retain(Context context) {
		context.startService(
				new Intent(LocationService.ACTION_RETAIN).setClass(context, LocationService.class)
		);
	}

	public static void release(Context context) {
		context.startService(
				new Intent(LocationService.ACTION_RELEASE).setClass(context, LocationService.class)
		);
	}

	/**
	 * Reads the same preference file the service watches; an absent key means enabled.
	 */
	public static boolean isProviderEnabled(Context context, String provider) {
		return context
				.getSharedPreferences(PROVIDERS_PREFERENCES, MODE_PRIVATE)
				.getBoolean(provider, true);
	}

	public static void setProviderEnabled(Context context, String provider, boolean enabled) {
		SharedPreferences.Editor editor = context
				.getSharedPreferences(PROVIDERS_PREFERENCES, MODE_PRIVATE)
				.edit();
		editor.putBoolean(provider, enabled);
		// commit writes synchronously, and listeners registered on this preference file in this
		// process, such as a running LocationService, are then notified.
		editor.commit();
	}
}
