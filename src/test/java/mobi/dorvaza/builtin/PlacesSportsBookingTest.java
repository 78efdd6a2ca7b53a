package mobi.dorvaza.builtin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import localserver.LocalServer;
import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.builtin.places.Place;
import mobi.dorvaza.builtin.places.PlacesAgent;
import mobi.dorvaza.builtin.sports.Player;
import mobi.dorvaza.builtin.sports.SportsAgent;
import mobi.dorvaza.core.DispatcherBinder;
import mobi.dorvaza.core.DispatcherCallback;
import mobi.dorvaza.core.DispatcherService;
import mobi.dorvaza.ru.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sports, places and table booking through the dispatcher, the local server answering from its
 * data (stubs/localserver/data/sports.txt and places.txt). Sports and places answer behind the
 * PRO licence: their tests begin behind that gate, where an unlicensed user gets the sign-in bubble.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesSportsBookingTest implements DispatcherCallback {
	private final List<Uri> responseUris = new CopyOnWriteArrayList<Uri>();
	private final List<Response> responses = new CopyOnWriteArrayList<Response>();
	private Application app;
	private DispatcherBinder binder;

	@Before
	public void bindTheDispatcher() {
		LocalServer.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
		final Intent intent = new Intent(null, AppUris.buildUri(app.getPackageName(), Locale.US)).setClass(app, DispatcherService.class);
		app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder = (DispatcherBinder) service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		binder.attachListener(this);
	}

	@Override
	public void onResponse(Uri responseUri, Response response) {
		responseUris.add(responseUri);
		responses.add(response);
	}

	@Override
	public void onRequest(PendingRequest request, String requestTag) {
	}

	@Override
	public void onInput(PendingInput input, String requestTag) {
	}

	/** Waits for that many more replies than there were before. */
	private List<Response> await(int before, int replies) {
		for (long end = SystemClock.uptimeMillis() + 10000; responses.size() < before + replies && SystemClock.uptimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		assertEquals(before + replies, responses.size());
		return responses.subList(before, responses.size());
	}

	/** Says text where the last reply was (or at the start). */
	private List<Response> say(String text, int replies) {
		final int before = responses.size();
		binder.submitInput(new PendingInput(before == 0 ? binder.getUri() : responseUris.get(before - 1), text));
		return await(before, replies);
	}

	private static String text(Response response) {
		final Object value = response.getValue();
		return String.valueOf(value instanceof Utterance ? ((Utterance) value).getText() : value);
	}

	private View show(Object views) {
		return ((RemoteViews) (views instanceof Utterance ? ((Utterance) views).getValue() : views)).apply(app, new FrameLayout(app));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void sportsAndPlacesAnswerWithTheLicenceGatesSignInBubble() {
		final Response sports = say("how did Spartak play yesterday", 1).get(0);
		assertEquals(new ComponentName(app, SportsAgent.class), sports.getComponent());
		assertEquals(R.layout.bubble_monetization_try_to_login, ((RemoteViews) sports.getValue()).getLayoutId());

		final Response places = say("find a pharmacy nearby", 1).get(0);
		assertEquals(new ComponentName(app, PlacesAgent.class), places.getComponent());
		assertEquals(R.layout.bubble_monetization_try_to_login, ((RemoteViews) places.getValue()).getLayoutId());
	}

	@Test
	public void aPlayerWithoutABirthDateHasNoAge() throws Exception {
		final Player player = Player.fromJson(new JSONObject("{id: p1, name: 'Ivan Petrov', citizenship: Russia, sport: FOOTBALL,"
				+ " height: 183, weight: 78, character: forward, birthDate: null, teams: []}"));

		assertEquals("--", player.formatAge(app));
	}

	@Test
	public void aTableIsBookedAfterAskingForTheTime() {
		assertEquals(app.getString(R.string.bubble_tomesto_time), text(say("book a table at Pushkin for two", 1).get(0)));
		final View order = show(say("at 8 pm", 1).get(0).getValue());
		assertEquals("Pushkin", text(order, R.id.order_place));
		assertEquals("20:00", text(order, R.id.order_time));
		assertEquals("2 persons", text(order, R.id.order_count));

		shadowOf(app).clearBroadcastIntents();
		order.findViewById(R.id.order_confirm).performClick();
		final PendingRequest confirm = shadowOf(app).getBroadcastIntents().get(0).getParcelableExtra("mobi.dorvaza.intent.extra.PENDING_REQUEST");
		final int before = responses.size();
		binder.submitRequest(confirm);
		assertEquals("Your table at Pushkin is booked.", text(show(await(before, 1).get(0).getValue()), R.id.booking_text));
	}

	@Test
	public void anUnknownPlaceOrACancelAsksForThePlaceAgain() {
		assertEquals(app.getString(R.string.bubble_tomesto_place_not_found), text(say("book a table at Nowhere Grill", 1).get(0)));

		say("Pushkin", 1);
		assertEquals(app.getString(R.string.bubble_tomesto_cancel), text(say("cancel", 1).get(0)));
		// the cancelled place is not kept for the next booking
		assertEquals(app.getString(R.string.bubble_tomesto_place), text(say("book a table for two", 1).get(0)));
	}
}
