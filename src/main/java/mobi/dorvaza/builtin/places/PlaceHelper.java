/*
 * Static helpers for places. Search and details calls go to the server, and vendor records are
 * merged in from the booking API. From a Place and the device location they build bubbles, list
 * rows, tap requests and spoken summaries.
 */
package mobi.dorvaza.builtin.places;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.builtin.places.Place.VendorDetails;
import mobi.dorvaza.builtin.tomesto.Tomesto;
import mobi.dorvaza.builtin.tomesto.TomestoAgent;
import mobi.dorvaza.builtin.tomesto.TomestoApi;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.ApiClient;
import mobi.dorvaza.util.DistanceFormatter;
import mobi.dorvaza.util.Logger;

/**
 * The places search on the app's server (/api/places/search and /api/places/details, answering in
 * the shape Place.parseJsonList reads), and the bubbles, rows and speech for places.
 */
public class PlaceHelper {

	/**
	 * Places matching the query and type within radius metres of the point, nearest first when
	 * rankBy is "distance". Null when the service fails.
	 */
	public static ArrayList<Place> search(Context context, String query, String type, double latitude, double longitude, int radius, String rankBy, String language) {
		try {
			// Any failure returns null, network and JSON parsing alike, so callers must tell null
			// from an empty list. The location is sent as "lat,lng", e.g. 55.75 and 37.62 become
			// "55.75,37.62".
			return Place.parseJsonList(ApiClient.fetchJson(ApiClient.buildUri(context, "/places/search",
					"query", query,
					"type", type,
					"location", latitude + "," + longitude,
					"radius", radius,
					"rankby", rankBy,
					"language", language)));
		} catch (Exception e) {
			Logger.error("Can't search places", e);
			return null;
		}
	}

	public static ArrayList<Place> search(Context context, String query, String type, double latitude, double longitude, int radius, String language) {
		// Same search with a null rankBy.
		return search(context, query, type, latitude, longitude, radius, null, language);
	}

	/**
	 * The place a search result's reference names, or null when the service fails.
	 */
	public static Place fetchDetails(Context context, String reference, String language) {
		try {
			// The details reply wraps the place in a "result" object; a reply without it counts as
			// a failure and yields null.
			return Place.parseJson(ApiClient.fetchJson(ApiClient.buildUri(context, "/places/details",
					"reference", reference,
					"language", language)).getJSONObject("result"));
		} catch (Exception e) {
			Logger.error("Can't fetch place details", e);
			return null;
		}
	}

	/**
	 * Gives each place the booking vendor's record of it, when the vendor has the place by that
	 * name within 100 metres.
	 */
	public static void populateVendorDetails(Context context, ArrayList<Place> places) throws Exception {
		for (Place place : places) {
			// One vendor request per place, made in turn on the calling thread; an exception stops
			// the loop, leaving earlier places already updated.
			List<Tomesto> found = TomestoApi.search(context, place.name,
					new mobi.dorvaza.client.model.Location(place.name, place.latitude, place.longitude), 100);
			// The vendor's first match wins. A place with no match keeps whatever vendorDetails it
			// already had.
			if (!found.isEmpty())
				place.vendorDetails = found.get(0).getVendor();
		}
	}

	/**
	 * A place's bubble: name, address, the distance from the device when its location is known,
	 * for a place (not a city or street) with a vendor record the booking button, and when
	 * clickable a tap that opens the place on a map at the zoom given.
	 */
	public static RemoteViews createBubble(Context context, Uri responseUri, Place place, Location location, int zoom, boolean isPlace, boolean clickable, String language) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.bubble_place);
		views.setTextViewText(R.id.place_name, place.name);
		views.setTextViewText(R.id.place_address, place.address);
		// Without a known device location the distance view is hidden rather than left blank.
		if (location != null)
			views.setTextViewText(R.id.place_distance, DistanceFormatter.formatBetween(context, place.latitude, place.longitude, location.getLatitude(), location.getLongitude()));
		else
			views.setViewVisibility(R.id.place_distance, View.GONE);
		// The booking button needs both: an actual place, and a vendor record from
		// populateVendorDetails.
		if (isPlace && place.vendorDetails != null) {
			PendingRequest booking = new PendingRequest(place.buildUri(responseUri), TomestoAgent.class, R.id.cmd_tomesto_place, null);
			views.setOnClickPendingIntent(R.id.vendor_action, booking.createPendingIntent(context));
		} else
			views.setViewVisibility(R.id.vendor_action, View.GONE);
		if (clickable) {
			// E.g. latitude 55.75, longitude 37.62, zoom 15 gives "geo:55.75,37.62?z=15".
			Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + place.latitude + "," + place.longitude + "?z=" + zoom));
			map.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// PendingIntent matching compares the intent's data, so each place's geo URI gets its
			// own PendingIntent despite request code 0.
			views.setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(context, 0, map, 0));
		}
		return views;
	}

	/**
	 * The place's name and address (the name alone when they are the same), and how far it is.
	 */
	public static String createSpeech(Context context, Place place, Location location) {
		// TextUtils.equals is null-safe, so a null name and null address also count as equal and
		// drop the address.
		String address = TextUtils.equals(place.name, place.address) ? null : place.address;
		if (location == null)
			return address == null ? place.name : context.getString(R.string.speech_place, place.name, address);
		CharSequence distance = DistanceFormatter.formatBetween(context, place.latitude, place.longitude, location.getLatitude(), location.getLongitude());
		return address == null ? context.getString(R.string.speech_place_distance, place.name, distance)
				: context.getString(R.string.speech_place_address_distance, place.name, address, distance);
	}

	public static String createSpeech(Context context, ArrayList<Place> places, Location location) {
		// The plural form is chosen by the count, and the count is also the string's argument.
		return context.getResources().getQuantityString(R.plurals.speech_places_found, places.size(), places.size());
	}

	/**
	 * Names what was looked for, the place's name or else its type as said.
	 */
	public static String createSpeech(Context context, ArrayList<Place> places, Location location, Token root) {
		// A spoken place name takes priority over a place type. With neither, the count-only
		// wording is used.
		Token what = root.find("PlaceName") != null ? root.find("PlaceName") : root.find("PlaceType");
		if (what == null)
			return createSpeech(context, places, location);
		return context.getResources().getQuantityString(R.plurals.speech_places_found_for, places.size(), places.size(), what.getSource());
	}

	/**
	 * A row's rating, when the search knows it.
	 */
	public static void bindExtras(Place place, RemoteViews views) {
		// A row for a place with no rating hides the rating view.
		if (place.rating != null)
			views.setTextViewText(R.id.place_rating, String.valueOf(place.rating));
		else
			views.setViewVisibility(R.id.place_rating, View.GONE);
	}

	/**
	 * What the vendor says a place offers, in a row.
	 */
	public static void bindFeatures(List<String> features, RemoteViews views) {
		// Null and empty lists both hide the view; otherwise features join as e.g. "wifi,
		// parking".
		if (features == null || features.isEmpty())
			views.setViewVisibility(R.id.place_features, View.GONE);
		else
			views.setTextViewText(R.id.place_features, TextUtils.join(", ", features));
	}

	/**
	 * A row's tap: the place's details from PlacesAgent.
	 */
	public static PendingRequest createRequest(Uri uri, Place place) {
		return new PendingRequest(place.buildUri(uri), PlacesAgent.class, R.id.itm_place, null);
	}

	/**
	 * A vendor's row's tap: the place the vendor record describes, from PlacesAgent.
	 */
	public static PendingRequest createRequest(Uri uri, VendorDetails vendor) {
		return new PendingRequest(vendor.toUri(uri), PlacesAgent.class, R.id.itm_place, null);
	}
}
