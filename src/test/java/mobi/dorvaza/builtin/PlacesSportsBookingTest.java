package mobi.dorvaza.builtin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;
import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.builtin.places.Place;
import mobi.dorvaza.builtin.places.PlacesAgent;
import mobi.dorvaza.builtin.sports.SportsAgent;
import mobi.dorvaza.client.content.RemoteListView;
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
 * PRO licence: their tests begin behind that gate (MonetizationTest shows the gate itself), with
 * the matched request sent to the same agent as one that holds the licence.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesSportsBookingTest implements DispatcherCallback {
	/** SportsAgent as it answers behind the licence gate. */
	public static class LicensedSportsAgent extends SportsAgent {
		@Override
		protected boolean isLicensed(Request request) {
			return true;
		}
	}

	/** PlacesAgent as it answers behind the licence gate. */
	public static class LicensedPlacesAgent extends PlacesAgent {
		@Override
		protected boolean isLicensed(Request request) {
			return true;
		}
	}

	private final List<Uri> responseUris = new CopyOnWriteArrayList<Uri>();
	private final List<Response> responses = new CopyOnWriteArrayList<Response>();
	private Application app;
	private DispatcherBinder binder;

	@Before
	public void bindTheDispatcher() {
		LocalServer.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(app, LicensedSportsAgent.class));
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(app, LicensedPlacesAgent.class));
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

	/** Says text at the start; the licensed agent the dispatcher picks gets it behind the gate. */
	private List<Response> sayLicensed(String text, Class<?> agent, Class<?> licensed, int replies) {
		final PendingRequest found = binder.findRequests(new PendingInput(binder.getUri(), text)).get(0);
		assertEquals(new ComponentName(app, agent), found.getComponent());
		final int before = responses.size();
		binder.submitRequest(new PendingRequest(found.getUri(), new ComponentName(app, licensed), found.getResId(), (Token) found.getExtra()));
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
	public void sportsResultsAreTheGamesOfEachTeamOfThatName() {
		final List<String> texts = new ArrayList<String>();
		for (Response reply : sayLicensed("how did Spartak play yesterday", SportsAgent.class, LicensedSportsAgent.class, 2)) {
			texts.add(text(reply));
		}

		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Spartak 2, Zenit 1.", "CSKA 3, Spartak 4.")));
	}

	@Test
	public void aPlayerWithoutABirthDateHasNoAge() {
		final Response player = sayLicensed("who is Ivan Petrov", SportsAgent.class, LicensedSportsAgent.class, 1).get(0);

		assertEquals("Ivan Petrov, number 9, plays as forward for Spartak.", text(player));
		final View card = show(player.getValue());
		assertEquals("--", text(card, R.id.sports_bd));
		assertEquals("Spartak (Moscow)", text(card, R.id.sports_club));
	}

	@Test
	public void placesNearTheDeviceAndInACity() {
		final Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5117);
		here.setLongitude(-0.1240);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		final Response pharmacy = sayLicensed("find a pharmacy nearby", PlacesAgent.class, LicensedPlacesAgent.class, 1).get(0);
		assertTrue(text(pharmacy), text(pharmacy).startsWith("Covent Garden Pharmacy, 12 King Street, London, "));
		assertEquals(R.layout.bubble_place, ((RemoteViews) ((Utterance) pharmacy.getValue()).getValue()).getLayoutId());

		final Utterance restaurants = sayLicensed("find restaurants in Moscow", PlacesAgent.class, LicensedPlacesAgent.class, 1).get(0).getValue();
		assertEquals("I found 2 places for restaurants.", restaurants.getText());
		final ArrayList<Place> places = ((RemoteListView) restaurants.getValue()).getServiceIntent().getParcelableArrayListExtra("PLACES");
		assertEquals("Mayak", places.get(0).name);
		assertNull(places.get(0).vendorDetails);
		assertEquals("Pushkin", places.get(1).name);
		assertEquals("t1", places.get(1).vendorDetails.id);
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
