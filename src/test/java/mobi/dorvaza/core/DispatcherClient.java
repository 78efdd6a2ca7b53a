/*
 * Binds the dispatcher service the way a screen would, registers itself as its listener, and
 * records every reply with its uri and every request tag. The say, request and await methods
 * submit through the binder, then poll the main looper until the reply count reaches a target,
 * failing after 20 seconds. The binder field is only set by onServiceConnected, which runs when
 * the constructor idles the main looper, so construction must finish before any other call.
 */
package mobi.dorvaza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.content.Utterance;

import org.robolectric.RuntimeEnvironment;

/**
 * The tests' end of the dispatcher: bound as the conversation screen binds it, it keeps the replies
 * (with their uris) and the tags of the requests, and waits for replies, which agents may send from
 * a thread of their own.
 */
public class DispatcherClient implements ServiceConnection, DispatcherCallback {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Copy-on-write lists, since agent threads may add to them while the test thread reads their
	 * sizes.
	 */
	public final List<String> tags = new CopyOnWriteArrayList<String>();
	public final List<Uri> responseUris = new CopyOnWriteArrayList<Uri>();
	public final List<Response> responses = new CopyOnWriteArrayList<Response>();
	public DispatcherBinder binder;

	public DispatcherClient() {
		// The intent's data is the app's uri built for Locale.US, and setClass names
		// DispatcherService explicitly.
		app.bindService(new Intent(null, AppUris.buildUri(app.getPackageName(), Locale.US)).setClass(app, DispatcherService.class), this, Context.BIND_AUTO_CREATE);
		// Idling delivers onServiceConnected; without it binder would still be null on the next
		// line.
		shadowOf(Looper.getMainLooper()).idle();
		binder.attachListener(this);
	}

	/**
	 * Binds with the app signed by no certificate (Robolectric leaves its signatures null, which
	 * CertificateLoader can't read): it trusts none, so no licence can pass.
	 */
	public static DispatcherClient signedByNone() {
		final Application app = RuntimeEnvironment.getApplication();
		// The empty signatures are set before the constructor binds the service.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
		return new DispatcherClient();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		binder = (DispatcherBinder) service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	public void onResponse(Uri responseUri, Response response) {
		responseUris.add(responseUri);
		responses.add(response);
	}

	@Override
	public void onRequest(PendingRequest request, String requestTag) {
		tags.add(requestTag);
	}

	@Override
	public void onInput(PendingInput input, String requestTag) {
		tags.add(requestTag);
	}

	/** Says text at origin and waits for one more reply; gives the last. */
	public Response say(Uri origin, String text) {
		// The count is taken before submitting, so a reply that arrives at once on another thread
		// is still counted.
		final int before = responses.size();
		binder.submitInput(new PendingInput(origin, text));
		return await(before + 1);
	}

	/** Says text where the last reply was (or at the start), and waits for exactly that many more replies. */
	public List<Response> say(String text, int replies) {
		final int before = responses.size();
		// The input goes to the uri of the last reply so that it continues that exchange; with no
		// replies yet it goes to the binder's own uri.
		binder.submitInput(new PendingInput(before == 0 ? binder.getUri() : responseUris.get(before - 1), text));
		return await(before, replies);
	}

	/** Submits the request and waits for one more reply; gives the last. */
	public Response request(PendingRequest request) {
		final int before = responses.size();
		binder.submitRequest(request);
		return await(before + 1);
	}

	/** Runs the main looper until there are count replies in all; gives the last. */
	public Response await(int count) {
		// Each pass idles the looper and sleeps 20 ms; the loop stops once enough replies exist or
		// 20000 ms have passed.
		for (long end = System.currentTimeMillis() + 20000; responses.size() < count && System.currentTimeMillis() < end; ) {
			idle();
		}
		// One more idle runs whatever the last reply posted before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		if (responses.size() < count) {
			// fail throws, so the get below only runs once there are at least count replies.
			fail("no reply after " + responses.size());
		}
		return responses.get(responses.size() - 1);
	}

	/** Waits for exactly that many more replies than there were before, the looper run a while longer for any too many. */
	public List<Response> await(int before, int replies) {
		await(before + replies);
		// Ten more rounds of about 20 ms each let surplus replies arrive, so the exact-size check
		// below catches too many as well as too few.
		for (int i = 0; i < 10; i++) {
			idle();
		}
		assertEquals(before + replies, responses.size());
		return responses.subList(before, responses.size());
	}

	/** Runs the main looper, then gives other threads a moment. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// An interrupt becomes a test failure instead of being swallowed.
			throw new AssertionError(e);
		}
	}

	/** What the reply says: an utterance's text, else its value. */
	public static String text(Response response) {
		final Object value = response.getValue();
		// A null value prints as "null".
		return String.valueOf(value instanceof Utterance ? ((Utterance) value).getText() : value);
	}
}
