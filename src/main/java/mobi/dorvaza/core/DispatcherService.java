/*
 * Keeps one DispatcherBinder per session uri in a map, and routes every bind, rebind, unbind and
 * start through getBinder, which creates the binder the first time a uri is seen. onCreate builds
 * the registry and the analytics listener before any callback can run, so binders made later find
 * both on the service. Binders are never removed from the map, so a session's binder and its state
 * outlive every unbind.
 */
package mobi.dorvaza.core;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.util.HashMap;

import mobi.dorvaza.analytics.AnalyticsReporter;

/**
 * The dispatcher, in the app's own process. Each session uri bound gets one DispatcherBinder,
 * kept while the service lives: a bind starts it, the last unbind stops it and a rebind resumes it.
 */
public class DispatcherService extends Service {
	AgentRegistry registry;
	AnalyticsListener analyticsListener;
	private final HashMap<Uri, DispatcherBinder> binders = new HashMap<Uri, DispatcherBinder>();

	@Override
	public void onCreate() {
		super.onCreate();
		registry = new AgentRegistry(this);
		analyticsListener = new AnalyticsReporter(this);
	}

	/**
	 * Synchronized so that two callbacks for the same uri cannot both miss the map and create two
	 * binders.
	 */
	private synchronized DispatcherBinder getBinder(Uri uri) {
		DispatcherBinder binder = binders.get(uri);
		if (binder == null) {
			binder = new DispatcherBinder(this, uri);
			binders.put(uri, binder);
		}
		return binder;
	}

	@Override
	public IBinder onBind(Intent intent) {
		final DispatcherBinder binder = getBinder(intent.getData());
		binder.start();
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		getBinder(intent.getData()).resume();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		getBinder(intent.getData()).stop();
		// Returning true makes the system call onRebind, not onBind, when a client binds again
		// after all clients have unbound, so a stopped binder is resumed instead of started again.
		return true;
	}

	/**
	 * A start with a session uri readies that session, so its modules are loaded before input
	 * comes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		getBinder(intent.getData());
		// The system will not restart the service on its own after killing it just to redeliver
		// this start.
		return START_NOT_STICKY;
	}
}
