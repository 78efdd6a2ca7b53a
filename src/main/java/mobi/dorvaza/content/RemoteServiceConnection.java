package mobi.dorvaza.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

/**
 * A binding to a service that hands out an interface: asInterface wraps its binder, onConnected
 * gets the interface when the service connects, onDisconnected when it goes or is unbound.
 */
public abstract class RemoteServiceConnection<T extends IInterface> implements ServiceConnection {
	private final Intent intent;
	private final int flags;
	private volatile boolean bound;
	private volatile T service;

	protected RemoteServiceConnection(Intent intent, int flags) {
		this.intent = intent;
		this.flags = flags;
	}

	protected abstract T asInterface(IBinder binder);

	protected abstract void onConnected(T service);

	protected abstract void onDisconnected(T service);

	public boolean bind(Context context) {
		bound = context.bindService(intent, this, flags);
		return bound;
	}

	public void unbind(Context context) {
		if (bound) {
			bound = false;
			context.unbindService(this);
			disconnect();
		}
	}

	public T getInterface() {
		return service;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = asInterface(binder);
		onConnected(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		disconnect();
	}

	private void disconnect() {
		final T old = service;
		if (old != null) {
			service = null;
			onDisconnected(old);
		}
	}
}
