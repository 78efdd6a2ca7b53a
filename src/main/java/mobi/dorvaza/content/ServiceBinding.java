/*
 * Wraps a ServiceConnection with the bind intent and flags, and tracks whether bindService
 * succeeded and which binder is live. bind and unbind take a Context. The system's connect and
 * disconnect callbacks update the binder and pass it on to onConnected and onDisconnected.
 */
package mobi.dorvaza.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A binding to a local service. onConnected gets the binder when the service connects;
 * onDisconnected gets the same binder when it goes, or when this binding is unbound.
 */
public abstract class ServiceBinding<T extends IBinder> implements ServiceConnection {
	private final Intent intent;
	private final int flags;
	private volatile boolean bound;
	private volatile IBinder binder;

	protected ServiceBinding(Intent intent, int flags) {
		this.intent = intent;
		this.flags = flags;
	}

	protected ServiceBinding(Context context, Class<?> service, int flags) {
		this(new Intent(context, service), flags);
	}

	protected abstract void onConnected(IBinder binder);

	protected abstract void onDisconnected(IBinder binder);

	public boolean bind(Context context) {
		// A false result from bindService leaves this unbound, so a later unbind does nothing.
		bound = context.bindService(intent, this, flags);
		return bound;
	}

	public void unbind(Context context) {
		if (bound) {
			bound = false;
			context.unbindService(this);
			// The system does not call onServiceDisconnected for an unbind, so this method
			// delivers onDisconnected itself.
			disconnect();
		}
	}

	public boolean isBound() {
		return bound;
	}

	public boolean isConnected() {
		return binder != null;
	}

	/**
	 * Bound and connected: the binder can be used.
	 */
	public boolean isReady() {
		return bound && binder != null;
	}

	/**
	 * Not unbound yet, so a result may still be delivered.
	 */
	public boolean isActive() {
		return bound;
	}

	@SuppressWarnings("unchecked")
	public T asBinder() {
		return (T) binder;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		binder = service;
		onConnected(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		disconnect();
	}

	private void disconnect() {
		final IBinder old = binder;
		// Only a live binder is reported, so onDisconnected runs once per connection even when
		// unbind follows a lost connection.
		if (old != null) {
			binder = null;
			onDisconnected(old);
		}
	}
}
