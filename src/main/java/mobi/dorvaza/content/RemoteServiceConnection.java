/*
 * Turns ServiceBinding's raw binder callbacks into typed ones. A subclass supplies asInterface and
 * receives the wrapped interface, which getInterface also returns while connected.
 */
package mobi.dorvaza.content;

import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;

/**
 * A binding to a service that hands out an interface: asInterface wraps its binder, onConnected
 * gets the interface when the service connects, onDisconnected when it goes or is unbound.
 */
public abstract class RemoteServiceConnection<T extends IInterface> extends ServiceBinding<IBinder> {
	private volatile T service;

	protected RemoteServiceConnection(Intent intent, int flags) {
		super(intent, flags);
	}

	protected abstract T asInterface(IBinder binder);

	protected abstract void onConnected(T service);

	protected abstract void onDisconnected(T service);

	public T getInterface() {
		return service;
	}

	@Override
	protected final void onConnected(IBinder binder) {
		// Set before the callback, so getInterface already answers inside onConnected.
		service = asInterface(binder);
		onConnected(service);
	}

	@Override
	protected final void onDisconnected(IBinder binder) {
		final T old = service;
		// Cleared before the callback, which still gets the old interface.
		service = null;
		onDisconnected(old);
	}
}
