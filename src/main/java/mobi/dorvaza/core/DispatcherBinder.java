/*
 * Binder returned to clients of DispatcherService that fronts a single DispatcherDelegate. The
 * delegate is built for one Uri with the service's shared registry, and every public call is
 * forwarded to it. Because start, stop and resume are package-private, only code in this package
 * drives the delegate's lifecycle.
 */
package mobi.dorvaza.core;

import android.net.Uri;
import android.os.Binder;

import java.util.List;
import java.util.Locale;

import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Session;

public class DispatcherBinder extends Binder {
	private final DispatcherDelegate dispatcher;
	final DispatcherService service;
	private final Uri uri;

	DispatcherBinder(DispatcherService service, Uri uri) {
		this.service = service;
		this.uri = uri;
		// The Uri field is only passed on here; getUri asks the delegate instead of reading the
		// field.
		dispatcher = new DispatcherDelegate(service, this.uri, service.registry);
		dispatcher.setAnalyticsListener(service.analyticsListener);
		// The analytics listener is wired up before the state is initialised, so the delegate has
		// it from its first state change.
		dispatcher.getState().init();
	}

	final void start() {
		dispatcher.start();
	}

	final void stop() {
		dispatcher.stop();
	}

	final void resume() {
		dispatcher.resume();
	}

	public Uri getUri() {
		return dispatcher.getUri();
	}

	public Session getSession() {
		return dispatcher.getSession();
	}

	public void attachListener(DispatcherCallback listener) {
		dispatcher.addCallback(listener);
	}

	/**
	 * Uses the same setter that the constructor calls with the service's listener.
	 */
	public void attachAnalyticsListener(AnalyticsListener listener) {
		dispatcher.setAnalyticsListener(listener);
	}

	public void submitInput(PendingInput pendingInput) {
		dispatcher.submitInput(pendingInput);
	}

	public void submitRequest(PendingRequest pendingRequest) {
		dispatcher.submitRequest(pendingRequest);
	}

	public List<ResultEntry> getEntries(Uri uriQuery) {
		return dispatcher.getEntries(uriQuery);
	}

	public List<PendingRequest> findRequests(final PendingInput pendingInput) {
		return dispatcher.findRequests(pendingInput);
	}

	public Locale getLocale(Uri uriQuery) {
		return dispatcher.getLocale(uriQuery);
	}

	public int getStatus(Uri uriQuery) {
		return dispatcher.getStatus(uriQuery);
	}
}
