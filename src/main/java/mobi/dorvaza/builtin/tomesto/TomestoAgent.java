/*
 * Runs a table-booking dialog, as a RemoteListAgent, for places found through the Tomesto client
 * and API. onCommand clears the saved slots on cancel and sends other commands to onBackground,
 * which dispatches to place selection, nearby search or booking. Place, number of persons, date
 * and time are carried between turns as Token slots in response bundle 0 and read back from the
 * request extras. Place selection and search both end in respondWithPlaces, which shows a list
 * bubble when several places match or an order bubble for a single place. The approve command runs
 * bookTable, which reads the order from the request origin's query parameters.
 */
package mobi.dorvaza.builtin.tomesto;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.builtin.places.Place.VendorDetails;
import mobi.dorvaza.client.content.RemoteListAdapter;
import mobi.dorvaza.client.content.RemoteListAgent;
import mobi.dorvaza.client.content.RemoteListView;
import mobi.dorvaza.client.model.Date;
import mobi.dorvaza.client.model.DateTime;
import mobi.dorvaza.client.model.Meridiem;
import mobi.dorvaza.client.model.Time;
import mobi.dorvaza.client.resolvers.DateResolver;
import mobi.dorvaza.client.resolvers.DateTimeResolver;
import mobi.dorvaza.client.resolvers.LocationResolver;
import mobi.dorvaza.client.resolvers.NumberResolver;
import mobi.dorvaza.client.resolvers.Resolver;
import mobi.dorvaza.client.resolvers.TimeResolver;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.Logger;

import org.apache.http.client.HttpResponseException;

public class TomestoAgent extends RemoteListAgent {

	/**
	 * Keys of the four booking slots, used both for token lookups and in the saved extras bundle.
	 */
	private static final String BUNDLE_PLACE = "Place";

	private static final String BUNDLE_NUMBER = "Number";

	private static final String BUNDLE_DATE = "Date";

	private static final String BUNDLE_TIME = "Time";

	/**
	 * Bundle key of the place list that buildPlaceList writes and createListAdapter reads.
	 */
	private static final String PLACES = "PLACES";

	/**
	 * The resolvers and the client are shared static instances used by every agent instance.
	 */
	private static Resolver<Date> dateParser = DateResolver.getInstance();

	private static Resolver<Time> timeParser = TimeResolver.getInstance();

	private static Resolver<Integer> integerParser = NumberResolver.getInstance();

	private static TomestoClient tomestoClient = new TomestoClient();

	private static LocationResolver locationResolver = LocationResolver.getInstance(); 

	/**
	 * Callback handed to every order view built for a single place in respondWithPlaces.
	 */
	ResultReceiver bookingCallback = new ResultReceiver(null) {
	};

	@Override
	protected void onCommand(Request request) {
		// Cancel clears the saved slots at once. Every other command goes through onBackground
		// with code 0.
		switch (request.getResIdValue()) {
		case R.id.cmd_cancel:
			clearBookingSlots(request);
			break;
		default:
			runInBackground(request, null, 0);
		}
	}

	@Override
	protected void onBackground(Request request, Response response, int action) {

		// Reached through runInBackground from onCommand. Ids not listed here produce no reply.
		switch (request.getResIdValue()) {
		case R.id.cmd_tomesto_place:
			handlePlaceSelection(request);
			break;
		case R.id.cmd_tomesto_search:
			searchPlaces(request);
			break;
		case R.id.cmd_approve:
			bookTable(request);
			break;
		}
	}

	@Override
	protected void restoreState(Bundle savedInstanceState, int step) {
		super.restoreState(savedInstanceState, step);
	}

	@Override
	protected void onNotRecognized(Request request) {
		// Replies for the slot whose input could not be understood and marks the response negative
		// with that slot's grammar. For any other id, an empty response is still sent.
		final Response response = request.createResponse();
		switch (request.getResIdValue()) {
		case R.xml.mod_builtin_tomesto_date_time:
			response.setValue(getString(R.string.bubble_builtin_do_not_understand));
			response.setStatusNegative(R.xml.mod_builtin_tomesto_date_time);
			break;
		case R.xml.mod_builtin_tomesto_place:
			response.setValue(getString(R.string.bubble_tomesto_place_not_found));
			response.setStatusNegative(R.xml.mod_builtin_tomesto_place);
			break;
		}
		request.reply(response);
	}

	@Override
	protected void onCancel(Request request) {
		clearBookingSlots(request);
	}

	private void bookTable(final Request request) {
		// All order fields come from the origin URI: where, persons, when (epoch milliseconds),
		// who and phone.
		final Uri uri = request.getOrigin();

		String placeName = uri.getQueryParameter("where");
		int personsCount = Integer.parseInt(uri.getQueryParameter("persons"));
		long timeInMs = Long.parseLong(uri.getQueryParameter("when"));
		String name = uri.getQueryParameter("who");
		String phone = uri.getQueryParameter("phone");

		try {
			// On success, the service's message and the order details are shown together in a
			// result bubble.
			String responseMsg = TomestoApi.book(this, placeName, personsCount, timeInMs, name, phone);
			RemoteViews resultView = new RemoteViews(getPackageName(), R.layout.bubble_tomesto_booking_result);

			Calendar calendar = Calendar.getInstance();
			// The booked instant is split back into a Date and a Time in the device's default time
			// zone for display.
			calendar.setTimeInMillis(timeInMs);

			Date date = new Date(calendar);
			Time time = new Time(calendar);

			resultView.setTextViewText(R.id.booking_text, responseMsg);
			resultView.setTextViewText(R.id.order_date, date.format("dd MMMM"));
			resultView.setTextViewText(R.id.order_time, time.toString());
			resultView.setTextViewText(R.id.order_phone, phone);
			resultView.setTextViewText(R.id.order_count, 
					getResources().getQuantityString(R.plurals.persons, personsCount, personsCount));
			resultView.setTextViewText(R.id.order_name, name);

			Response response = request.createResponse();
			response.setValue(resultView);
			request.reply(response);
		} catch (Exception e) {
			Logger.error("Can't process book request", e);
			// The service's own message is shown when it has one: a refusal's reason alone. Otherwise
			// a generic service error is shown.
			String message = e instanceof HttpResponseException ? ((HttpResponseException) e).getReasonPhrase() : e.getMessage();
			if (!TextUtils.isEmpty(message)) {
				request.reply(message);
			} else {
				request.reply(getString(R.string.error_service));
			}
			return;
		}
	}

	private void clearBookingSlots(Request request) {
		// Removes the four slots from the request extras, then replies with the cancel message. If
		// the extras bundle is immutable, the failure is only logged.
		Bundle bundle = request.getExtras();
		try {
			bundle.remove(BUNDLE_PLACE);
			bundle.remove(BUNDLE_NUMBER);
			bundle.remove(BUNDLE_DATE);
			bundle.remove(BUNDLE_TIME);
		} catch (UnsupportedOperationException e) {
			// can't modify immutable bundle
			e.printStackTrace();
		}
		// This reply is sent even when the extras could not be modified; it clears the slots the
		// dispatcher keeps for the next turn.
		Response response = request.createResponse();
		response.putNulls(0, BUNDLE_PLACE, BUNDLE_NUMBER, BUNDLE_DATE, BUNDLE_TIME);
		response.setValue(getString(R.string.bubble_tomesto_cancel));
		request.reply(response);
	}

	private void handlePlaceSelection(Request request) {
		List<Tomesto> places;
		Response placeListResponse = request.createResponse();

		Bundle bundle = request.getExtras();

		Token token = request.getToken();
		Token selectedPlace = null;
		Token number = null;
		Token time = null;
		Token date = null;

		// slots missing from the token are taken from the saved extras
		if (token != null && token.contains(BUNDLE_PLACE)) {
			selectedPlace = token.find(BUNDLE_PLACE);
		} else {
			selectedPlace = (Token) bundle.getParcelable(BUNDLE_PLACE);
		}

		if (token != null && token.contains(BUNDLE_NUMBER)) {
			number = token.find(BUNDLE_NUMBER);
		} else {
			number = (Token) bundle.getParcelable(BUNDLE_NUMBER);
		}

		if (token != null && token.contains(BUNDLE_TIME)) {
			time = token.find(BUNDLE_TIME);
		} else {
			time = (Token) bundle.getParcelable(BUNDLE_TIME);
		}

		if (token != null && token.contains(BUNDLE_DATE)) {
			date = token.find(BUNDLE_DATE);
		} else {
			date = (Token) bundle.getParcelable(BUNDLE_DATE);
		}

		// A token means a spoken turn. All four slots are saved back into bundle 0 before any
		// reply, so each question asked below keeps what was already given.
		if (token != null) {
			Bundle slots = placeListResponse.getOrCreateBundle(0);
			slots.putParcelable(BUNDLE_PLACE, selectedPlace);
			slots.putParcelable(BUNDLE_NUMBER, number);
			slots.putParcelable(BUNDLE_DATE, date);
			slots.putParcelable(BUNDLE_TIME, time);

			// Without a place name, the user is asked for one.
			if (selectedPlace == null) {
				placeListResponse.setValue(getString(R.string.bubble_tomesto_place));
				placeListResponse.setStatusNegative(R.xml.mod_builtin_tomesto_place);
				request.reply(placeListResponse);
				return;
			}

			places = tomestoClient.findPlaces(this, selectedPlace);

			// No place of that name: say so and ask for the place again.
			if (places.isEmpty()) {
				placeListResponse.setValue(getString(R.string.bubble_tomesto_place_not_found));
				placeListResponse.setStatusNegative(R.xml.mod_builtin_tomesto_place);
				request.reply(placeListResponse);
				return;
			}

			// A single match with no time yet asks for date and time. With several matches, the
			// list is shown whatever the time.
			if (places.size() == 1 && time == null) {
				placeListResponse.setValue(getString(R.string.bubble_tomesto_time));
				placeListResponse.setStatusNegative(R.xml.mod_builtin_tomesto_date_time);
				request.reply(placeListResponse);
				return;
			}
		} else {
			// place given by the vendor details of the request origin
			VendorDetails vd = VendorDetails.fromUri(request.getOrigin());
			String placeName = request.getOrigin().getQueryParameter("name");

			// Without a token the request comes from an origin carrying vendor details and a place
			// name, such as the vendor action built by TomestoListAdapter. That place becomes the
			// only one, and the other slots come only from the extras.
			Tomesto place = new Tomesto(null, placeName, vd);
			places = Collections.singletonList(place);
		}

		respondWithPlaces(request, placeListResponse, places, date, time, number);
	}

	private void respondWithPlaces(
			Request  request,
			Response placeListResponse,
			List<Tomesto> places,
			Token    dateToken,
			Token    timeToken,
			Token    numberToken)
	{
		// The device location saved in the extras is used only for distances in the list.
		Location deviceLocation = (Location) request.getExtras().getParcelable("mobi.dorvaza.cookie.LOCATION");
		Integer personsQuantity = integerParser.resolve(numberToken);
		Date selectedDate = dateParser.resolve(dateToken);
		Time selectedTime = timeParser.resolve(timeToken);

		// Persons default to 2 when missing, zero or above 4. For example, 6 becomes 2, while 3 is
		// kept.
		if (personsQuantity == null || personsQuantity == 0 || personsQuantity > 4) {
			personsQuantity = 2;
		}

		// No time means 20:00 of the current day.
		if (selectedTime == null) {
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 20);
			calendar.set(Calendar.MINUTE, 0);
			selectedTime = new Time(calendar);
		}

		// Date and time are combined with a PM hint, and the resolved values replace both before
		// they fill the order.
		DateTime result = DateTimeResolver.resolve(selectedDate, selectedTime, Meridiem.PM);

		selectedDate = result.date;
		selectedTime = result.time;

		// For several places, a list bubble is shown and the number, date and time tokens are
		// saved for the next turn. The place slot is not set here.
		if (places.size() > 1) {
			placeListResponse.setValue(
					buildPlaceList(new ArrayList<Tomesto>(places), deviceLocation, placeListResponse));
			final Bundle slots = placeListResponse.getOrCreateBundle(0);
			slots.putParcelable(BUNDLE_NUMBER, numberToken);
			slots.putParcelable(BUNDLE_DATE, dateToken);
			slots.putParcelable(BUNDLE_TIME, timeToken);
		} else {
			// A single place gets an order that uses the name and phone stored in preferences, or
			// empty strings when none are stored.
			SharedPreferences prefs = getSharedPreferences("mobi.dorvaza.preferences", Context.MODE_PRIVATE);
			String name = prefs.getString("tomesto_name", "");
			String phone = prefs.getString("tomesto_phone", "");

			final Tomesto.Order placeOrder = new Tomesto.Order(places.get(0), name, personsQuantity, selectedDate, selectedTime, phone);

			placeListResponse.setValue(
					TomestoApi.createOrderView(
							this, placeOrder, 
							request.getSession(), 
							placeListResponse.getUri(), 
							bookingCallback));
		}
		request.reply(placeListResponse);
	}

	private void searchPlaces(Request request) {
		// Slots come only from the current token, not from saved extras.
		final Token   token         = request.getToken();
		final Token   numberToken   = token.find(BUNDLE_NUMBER);
		final Token   timeToken     = token.find(BUNDLE_TIME);
		final Token   dateToken     = token.find(BUNDLE_DATE);
		final Token   pointToken    = token.find("PlacePoint");
		final Token   locationToken = token.find("Location");
		final Token   locProximity  = token.find("PlaceDistance");
		final mobi.dorvaza.client.model.Location location = locationResolver.resolve(locationToken, request);
		// The search needs a resolved location. Without one, the user is told it was not found.
		if (location == null) {
			request.reply(getString(R.string.location_not_found));
			return;
		}

		try {
			final String requestStr = pointToken != null ? pointToken.getSource() : null;
			// A plain search around a location uses a radius of 25000. Naming a point or a
			// distance narrows it to 3000.
			final int maxDistance = pointToken == null && locProximity == null ? 25000 : 3000;
			final List<Tomesto> places  = TomestoApi.search(this, requestStr, location, maxDistance);
			if (places.isEmpty()) {
				request.reply(getString(R.string.bubble_places_not_found));
			} else {
				final Response response = request.createResponse();
				respondWithPlaces(request, response, places, dateToken, timeToken, numberToken);
			}
		} catch (Exception e) {
			Logger.error("Can't fetch places", e);
			request.reply(getString(R.string.error_service));
		}
	}

	private RemoteListView buildPlaceList(ArrayList<Tomesto> places, Location location, Response response) {
		// The list and the device location go into a bundle for createListView. createListAdapter
		// reads them back with the same keys.
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(PLACES, places);
		bundle.putParcelable("mobi.dorvaza.cookie.LOCATION", location);
		final RemoteListView listView = createListView(response, bundle);
		listView.setContainer(new RemoteViews(getPackageName(), R.layout.bubble_tomesto_list));
		return listView;
	}

	@Override
	protected RemoteListAdapter createListAdapter(Uri origin, Bundle bundle) {
		@SuppressWarnings("unchecked")
		ArrayList<Tomesto> places = bundle.getParcelableArrayList(PLACES);
		Location location = bundle.getParcelable("mobi.dorvaza.cookie.LOCATION");
		return new TomestoListAdapter(this, origin, places, location);
	}

}
