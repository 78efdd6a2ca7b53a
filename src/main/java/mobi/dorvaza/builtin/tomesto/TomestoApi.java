/*
 * Calls the app server's table booking endpoints and builds the confirm view for an order. search
 * turns each JSON place into a Tomesto that carries both place info and vendor details.
 * createOrderView packs the order's vendor id, party size, time in milliseconds, name and phone
 * into the query of the request its confirm button sends, under the same parameter names that book
 * passes to the server.
 */
package mobi.dorvaza.builtin.tomesto;

import android.content.Context;
import android.net.Uri;
import android.os.ResultReceiver;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Session;
import mobi.dorvaza.builtin.places.Place.VendorDetails;
import mobi.dorvaza.client.model.DateTime;
import mobi.dorvaza.client.model.Location;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The table booking vendor's service, on the app's server: its places (/api/tomesto/places) and
 * its bookings (/api/tomesto/book, which answers with the confirmation, or refuses with its
 * reason as the body of an error status).
 */
public class TomestoApi {

	/**
	 * The vendor's places whose name has the query's words (any place without a query), within
	 * maxDistance metres of the location (anywhere without a location).
	 */
	public static List<Tomesto> search(Context context, String query, Location location, int maxDistance) throws Exception {
		// Without a location, lat, lon and distance are all passed as null, so maxDistance only
		// counts together with a position.
		JSONArray array = ApiClient.fetchArray(ApiClient.buildUri(context, "/tomesto/places",
				"query", query,
				"lat", location != null ? location.latitude : null,
				"lon", location != null ? location.longitude : null,
				"distance", location != null ? maxDistance : null));
		// Each element must have features, name, address, lat, lon and id. A missing or mistyped
		// one throws JSONException out of search, and the whole result is lost.
		List<Tomesto> places = new ArrayList<Tomesto>(array.length());
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			ArrayList<String> features = new ArrayList<String>();
			JSONArray list = json.getJSONArray("features");
			for (int j = 0; j < list.length(); j++) {
				features.add(list.getString(j));
			}
			String name = json.getString("name");
			String address = json.getString("address");
			double latitude = json.getDouble("lat");
			double longitude = json.getDouble("lon");
			// The same name, address and position go into both the place info and the vendor
			// details, whose vendor key is "tomesto" and whose id is the service's id for the
			// place.
			places.add(new Tomesto(new Tomesto.PlaceInfo(address, latitude, longitude, features), name,
					new VendorDetails(name, json.getString("id"), "tomesto", address, latitude, longitude)));
		}
		return places;
	}

	/**
	 * Books a table at the vendor's place where (its vendor id); the service's confirmation.
	 */
	public static String book(Context context, String where, int persons, long when, String who, String phone) throws Exception {
		// when is a time in epoch milliseconds, as createOrderView builds it. The text
		// ApiClient.fetch returns is handed back as the confirmation.
		return ApiClient.fetch(ApiClient.buildUri(context, "/tomesto/book",
				"where", where,
				"persons", persons,
				"when", when,
				"who", who,
				"phone", phone));
	}

	/**
	 * The order to confirm: its confirm button books it (cmd_approve with where, persons, when,
	 * who and phone in the request uri), its cancel button drops it (cmd_cancel). Both go through
	 * the dispatcher, so the session and the callback are not needed here.
	 */
	public static RemoteViews createOrderView(Context context, Tomesto.Order order, Session session, Uri responseUri, ResultReceiver callback) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.bubble_tomesto_order);
		views.setTextViewText(R.id.order_place, order.place.name);
		// Formatted in the device's default locale, so a booking on 5 March shows "05" followed by
		// that locale's month name.
		views.setTextViewText(R.id.order_date, order.date.format("dd MMMM"));
		views.setTextViewText(R.id.order_time, order.time.toString());
		// Picks the persons plural form for the count and fills the count into it, so 1 and 5 can
		// take different word forms.
		views.setTextViewText(R.id.order_count, context.getResources().getQuantityString(R.plurals.persons, order.persons, order.persons));
		views.setTextViewText(R.id.order_name, order.name);
		views.setTextViewText(R.id.order_phone, order.phone);

		// when is the order's day at its hour and minute in the device's time zone; for example, 5
		// March at 19:30 becomes that instant in milliseconds. The place must carry vendor
		// details, or getVendor().id fails.
		Uri booking = responseUri.buildUpon()
				.appendQueryParameter("where", order.place.getVendor().id)
				.appendQueryParameter("persons", String.valueOf(order.persons))
				.appendQueryParameter("when", String.valueOf(new DateTime(order.date, order.time).toCalendar().getTimeInMillis()))
				.appendQueryParameter("who", order.name)
				.appendQueryParameter("phone", order.phone)
				.build();
		views.setOnClickPendingIntent(R.id.order_confirm,
				new PendingRequest(booking, TomestoAgent.class, R.id.cmd_approve, null).createPendingIntent(context));
		// Cancel sends the bare response uri, since dropping the order needs none of the booking
		// parameters.
		views.setOnClickPendingIntent(R.id.order_cancel,
				new PendingRequest(responseUri, TomestoAgent.class, R.id.cmd_cancel, null).createPendingIntent(context));
		return views;
	}
}
