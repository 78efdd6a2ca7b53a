/*
 * Binds ConversationActivity to DispatcherService and also serves as the dispatcher's callback.
 * The activity's message queue is held from construction until attach and again from detach
 * onward. currentUri mirrors the binder's uri only while connected. Dispatcher callbacks never
 * touch the activity directly; each one is posted as a Message to one of the activity's handlers.
 */
package mobi.dorvaza;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.util.Pair;

import mobi.dorvaza.analytics.AnalyticsReporter;
import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.content.ServiceBinding;
import mobi.dorvaza.core.DispatcherCallback;
import mobi.dorvaza.core.DispatcherBinder;
import mobi.dorvaza.core.DispatcherService;
import mobi.dorvaza.util.Logger;
import mobi.dorvaza.util.UriUtils;

class DispatcherConnection extends ServiceBinding<DispatcherBinder> implements DispatcherCallback {
	final ConversationActivity activity;

	@SuppressWarnings("WeakerAccess") protected DispatcherConnection(ConversationActivity activity, Intent intent) {
		// The caller's intent is copied, so its data and extras travel along while the explicit
		// class is set on the copy. BIND_AUTO_CREATE starts the service if it is not running.
		super(new Intent(intent).setClass(activity, DispatcherService.class), Context.BIND_AUTO_CREATE);
		this.activity = activity;

		// Pairs with release in attach. Until then the queue stays held.
		activity.messageQueue.hold();
	}

	@Override protected void onDisconnected(IBinder service) {
		detach((DispatcherBinder) service);
	}

	@Override protected void onConnected(IBinder service) {
		attach((DispatcherBinder) service);
	}

	protected void attach(DispatcherBinder binder) {
		binder.attachListener(this);
		binder.attachAnalyticsListener(new AnalyticsReporter(activity.getApplicationContext()));
		// currentUri is set before release, so any message let through already sees the connected
		// uri.
		activity.currentUri = binder.getUri();

		activity.messageQueue.release();
	}

	protected void detach(DispatcherBinder binder) {
		// The queue is held before the uri is cleared and the listener dropped, so no held message
		// runs against a null uri.
		activity.messageQueue.hold();
		activity.currentUri = null;

		binder.attachListener(null);
	}

	@Override public void onResponse(Uri responseUri, Response response) {
		Message.obtain(activity.listenerHandler, 1280, Pair.create(responseUri, response)).sendToTarget();
	}

	@Override public void onRequest(PendingRequest request, String senderPackage) {
		Uri origin = request.getUri();

		Logger.log("Processing request %2$s from %1$s", UriUtils.toStringOrNull(origin), senderPackage);

		// All three messages go to uiHandler in this order: title (8192), started (4096), then
		// input (12288). The same handler therefore processes them in that sequence.
		sendUriTitle(origin);
		sendStarted();
		// A request carries no text, so the Pair holds a null input with the sender package.
		sendPendingInput(null, senderPackage);
	}

	@Override public void onInput(PendingInput input, String senderPackage) {
		Uri origin = input.getOrigin();
		String text = input.getText();

		Logger.log("Processing input %3$s \"%2$s\" from %1$s", UriUtils.toStringOrNull(origin), text, senderPackage);

		sendUriTitle(origin);
		sendStarted();
		sendPendingInput(input, senderPackage);
	}

	private void sendStarted() {
		Message.obtain(activity.uiHandler, 4096).sendToTarget();
	}

	private void sendUriTitle(Uri origin) {
		// A default uri gives a null title.
		String fullTitle = !AppUris.isDefault(origin) ? AppUris.getTitle(origin) : null;
		Message.obtain(activity.uiHandler, 8192, fullTitle).sendToTarget();
	}

	private void sendPendingInput(PendingInput input, String senderPackage) {
		Message.obtain(activity.uiHandler, 12288, Pair.create(input, senderPackage)).sendToTarget();
	}
}
