/*
 * Drives the dispatcher client the way a user would: it says phrases and checks each reply's
 * component, layout and text. LocalServer starts before every test, so the agents get their
 * answers from it. A booking reply is RemoteViews, sometimes wrapped in an Utterance, and show
 * inflates it into real views so textOf can read fields by id. To confirm an order, book taps the
 * order's button, takes the PendingRequest that the click broadcasts and submits it to the
 * dispatcher directly. Player parsing, distance formatting and the geocoder are called without the
 * dispatcher.
 */
package mobi.dorvaza.builtin;

import static mobi.dorvaza.core.DispatcherClient.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import localserver.LocalServer;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.builtin.places.Place;
import mobi.dorvaza.builtin.places.PlacesAgent;
import mobi.dorvaza.builtin.sports.Player;
import mobi.dorvaza.builtin.sports.SportsAgent;
import mobi.dorvaza.core.DispatcherClient;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.DistanceFormatter;
import mobi.dorvaza.util.LocationGeocoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sports, places and table booking through the dispatcher, the local server answering from its
 * data (stubs/localserver/data/sports.txt and places.txt). Sports and places answer behind the
 * PRO licence: their tests begin behind that gate, where an unlicensed user gets the sign-in bubble.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesSportsBookingTest {
	private DispatcherClient client;
	private Application app;

	@Before
	public void bindTheDispatcher() {
		// The server is started before the client is created, so every request the client sends
		// during the test has something to answer it.
		LocalServer.start();
		client = DispatcherClient.signedByNone();
		app = client.app;
	}

	private View show(Object views) {
		// An Utterance is unwrapped to its value before the cast, because booking replies come
		// both bare and wrapped. Applying the views into a fresh FrameLayout parent inflates them
		// so they can be searched by id.
		return ((RemoteViews) (views instanceof Utterance ? ((Utterance) views).getValue() : views)).apply(app, new FrameLayout(app));
	}

	private static String textOf(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void sportsAndPlacesAnswerWithTheLicenceGatesSignInBubble() {
		// The client from signedByNone holds no licence, so the agent's reply is the sign-in
		// layout and not a score.
		final Response sports = client.say("how did Spartak play yesterday", 1).get(0);
		assertEquals(new ComponentName(app, SportsAgent.class), sports.getComponent());
		assertEquals(R.layout.bubble_monetization_try_to_login, ((RemoteViews) sports.getValue()).getLayoutId());

		final Response places = client.say("find a pharmacy nearby", 1).get(0);
		assertEquals(new ComponentName(app, PlacesAgent.class), places.getComponent());
		assertEquals(R.layout.bubble_monetization_try_to_login, ((RemoteViews) places.getValue()).getLayoutId());
	}

	@Test
	public void aPlayerWithoutABirthDateHasNoAge() throws Exception {
		final Player player = Player.fromJson(new JSONObject("{id: p1, name: 'Ivan Petrov', citizenship: Russia, sport: FOOTBALL,"
				+ " height: 183, weight: 78, character: forward, birthDate: null, teams: []}"));

		// With a null birth date, formatAge gives the placeholder "--" and not a number.
		assertEquals("--", player.formatAge(app));
	}

	@Test
	public void aTableIsBookedAfterAskingForTheTime() {
		// Without a time, the first reply is only the question asking for one. The order card
		// comes with the next utterance, and its 8 pm shows as 20:00.
		assertEquals(app.getString(R.string.bubble_tomesto_time), text(client.say("book a table at Pushkin for two", 1).get(0)));
		final View order = show(client.say("at 8 pm", 1).get(0).getValue());
		assertEquals("Pushkin", textOf(order, R.id.order_place));
		assertEquals("20:00", textOf(order, R.id.order_time));
		assertEquals("2 persons", textOf(order, R.id.order_count));
		assertEquals("Your table at Pushkin is booked.", textOf(show(book(order).getValue()), R.id.booking_text));
	}

	/** Taps the order's Book button; gives the reply. */
	private Response book(View order) {
		// Earlier broadcasts are cleared so that get(0) below is the one sent by this click.
		shadowOf(app).clearBroadcastIntents();
		order.findViewById(R.id.order_confirm).performClick();
		// The click only broadcasts the pending request, and nothing in the test receives it, so
		// the test submits it to the dispatcher binder itself.
		final PendingRequest confirm = shadowOf(app).getBroadcastIntents().get(0).getParcelableExtra("mobi.dorvaza.intent.extra.PENDING_REQUEST");
		// The response count is read before submitting, so the awaited reply is the first one that
		// comes after the confirmation.
		final int before = client.responses.size();
		client.binder.submitRequest(confirm);
		return client.await(before, 1).get(0);
	}

	@Test
	public void aRefusedBookingShowsTheVendorsReason() {
		// 12 am today is the midnight that began the day, which has passed whenever the test runs,
		// so the booking is refused and the vendor's reason is shown as the reply text.
		assertEquals("That time has passed.", text(book(show(client.say("book a table at Pushkin today at 12 am", 1).get(0).getValue()))));
	}

	@Test
	public void anUnknownPlaceOrACancelAsksForThePlaceAgain() {
		assertEquals(app.getString(R.string.bubble_tomesto_place_not_found), text(client.say("book a table at Nowhere Grill", 1).get(0)));

		// This answers the place question that follows the not-found reply, so the cancel below
		// ends a booking that has a place chosen.
		client.say("Pushkin", 1);
		assertEquals(app.getString(R.string.bubble_tomesto_cancel), text(client.say("cancel", 1).get(0)));
		// the cancelled place is not kept for the next booking
		assertEquals(app.getString(R.string.bubble_tomesto_place), text(client.say("book a table for two", 1).get(0)));
	}

	@Test
	public void aPlayerWhoseFirstTeamEntryHasNoTeamTakesTheNextOnes() throws Exception {
		final Player player = Player.fromJson(new JSONObject("{id: p1, name: 'Ivan Petrov', citizenship: Russia, sport: FOOTBALL,"
				+ " height: 183, weight: 78, character: forward, teams: [{number: '7', team: null},"
				+ " {number: '9', team: {id: t1, name: Spartak, city: Moscow, sport: FOOTBALL, type: CLUB}}]}"));

		// The first teams entry has a null team and is skipped, so the player's team comes from
		// the second entry, Spartak.
		assertEquals("Spartak", player.team.name);
	}

	/** The places job's distance and street helpers, which no test reaches behind its gate; streets outside English. */
	@Test
	public void aStreetTheGeocoderDoesNotKnowIsNotFoundAndNoLocationIsAnUnknownDistance() throws Exception {
		// A null location cannot be measured against the given coordinates, so the
		// unknown-distance string is returned.
		assertEquals(app.getString(R.string.distance_unknown), DistanceFormatter.format(app, null, 55.7637, 37.6050));
		// The app's configuration is copied before the locale is set, so only the geocoder's
		// context becomes Russian.
		final Configuration russian = new Configuration(app.getResources().getConfiguration());
		russian.setLocale(new Locale("ru"));
		final LocationGeocoder geocoder = new LocationGeocoder(app.createConfigurationContext(russian));
		assertEquals("Tverskaya Street, Moscow", geocoder.findNearAddresses("Tverskaya", 55.7637, 37.6050).get(0).getAddressLine(0));
		// A street the geocoder cannot match gives an empty list, not null.
		assertTrue(geocoder.findNearAddresses("Nowhere Lane", 55.7637, 37.6050).isEmpty());
	}
}
