/*
 * Answers place commands: finding a city, a street address, a named or typed place nearby, or
 * showing one place again from its uri. onLicensed checks for a network and starts background
 * work; onBackground picks a handler by the request's resource id. Each handler resolves the
 * target location, gets results from LocationResolver, LocationGeocoder or PlaceHelper, and
 * replies with a not-found or error text, a single place bubble, or a list view. For lists,
 * buildListView stores the places and the device location in a bundle that createListAdapter reads
 * back.
 */
package mobi.dorvaza.builtin.places;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.client.content.RemoteListAdapter;
import mobi.dorvaza.client.content.RemoteListView;
import mobi.dorvaza.client.resolvers.LocationResolver;
import mobi.dorvaza.monetization.LegacyLicensedAgent;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.LocationGeocoder;
import mobi.dorvaza.util.Logger;

public class PlacesAgent extends LegacyLicensedAgent {
	@Override
	protected void onLicensed(Request request) {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Without an active network the error text is sent at once and the background work never starts.
		if (networkInfo == null) {
			request.reply(getString(R.string.bubble_error_network));
			return;
		}
		
		request.getResIdValue();
		
		runInBackground(request, null, 0);
	}
	
	@Override
	protected void onBackground(Request request, Response response, int code) {
		// Any resource id not listed here gets no handler and no reply from this method.
		switch (request.getResIdValue()) {
		case R.id.itm_place:
			handlePlace(request);
			break;
		case R.id.cmd_places_search:
			handleSearch(request);
			break;
		case R.id.cmd_places_city:
			handleCity(request);
			break;
		case R.id.cmd_places_street:
			handleStreet(request);
			break;
		}
	}

	@Override
	protected RemoteListAdapter createListAdapter(Uri uri, Bundle data) {
		// Keys match those written by buildListView; the stored device location may be null.
		ArrayList<Place> places = data.getParcelableArrayList("PLACES");
		Location location = data.getParcelable("mobi.dorvaza.cookie.LOCATION");
		return new PlacesListAdapter(this, uri, places, location);
	}
	
	private void handleCity(Request originalRequest) {
		Response response = originalRequest.createResponse();
		Token locationToken = originalRequest.getToken().find("Location");
		Location location = (Location) originalRequest.getParcelable("mobi.dorvaza.cookie.LOCATION");
		
		mobi.dorvaza.client.model.Location targetLocation = LocationResolver.getInstance().resolve(locationToken, originalRequest);
		// The resolved location goes on the response only when a Location token was spoken and
		// resolved.
		if (locationToken != null && targetLocation != null)
			response.putParcelable(7, "Location", targetLocation.toToken());
		
		if (targetLocation == null)
			response.setValue(getString(R.string.bubble_builtin_do_not_understand));
		else {
			Place place = new Place(targetLocation);
			RemoteViews collapsedBubble = PlaceHelper.createBubble(this, response.getUri(), place, location, 10, false, true, getResources().getConfiguration().locale.getLanguage());
			String speech = PlaceHelper.createSpeech(this, place, location);
			response.setValue(new Utterance(collapsedBubble, speech));
		}
		
		originalRequest.reply(response);
	}	
	
	private void handleStreet(Request originalRequest) {
		Response response = originalRequest.createResponse();
		Token rootToken = originalRequest.getToken();
		Token placeToken = rootToken.find("StreetName");
		Token locationToken = rootToken.find("Location");
		if (locationToken != null)
			response.putParcelable(7, "Location", locationToken);
		Location location =(Location) originalRequest.getParcelable("mobi.dorvaza.cookie.LOCATION");
		mobi.dorvaza.client.model.Location targetLocation = LocationResolver.getInstance().resolve(locationToken, originalRequest);
		
		List<Address> addresses;
		// A StreetName token is required; its source text is the geocoder query.
		String query = placeToken.getSource();
		try {
			LocationGeocoder geocoder = new LocationGeocoder(this);
			// With a named target the text "target,street" is searched, for example
			// "Kazan,Bauman"; with an unnamed target the search runs near its coordinates; with no
			// target it runs around the device location.
			if (targetLocation != null) {
				if (targetLocation.name != null)
					addresses = geocoder.searchAddresses(targetLocation.name + "," + query);
				else
					addresses = geocoder.findNearAddresses(query, targetLocation.latitude, targetLocation.longitude);
			} else
				addresses = geocoder.findAddresses(location, query);
				
			// None gives not-found, one gives a single bubble, and more give a list.
			if (addresses.isEmpty())
				response.setValue(getString(R.string.bubble_places_not_found));
			else if (addresses.size() == 1) {
				Address address = addresses.get(0);
				Place place = new Place(address);
				RemoteViews collapsedBubble = PlaceHelper.createBubble(this, response.getUri(), place, location, 16, false, true, getResources().getConfiguration().locale.getLanguage());
				String speech = PlaceHelper.createSpeech(this, place, location);
				response.setValue(new Utterance(collapsedBubble, speech));
			} else {
				ArrayList<Place> places = new ArrayList<Place>(addresses.size());
				for (final Address address : addresses)
					places.add(new Place(address));
				RemoteListView collapsedBubble = buildListView(places, location, response);
				String speech = PlaceHelper.createSpeech(this, places, location);
				response.setValue(new Utterance(collapsedBubble, speech));
			}
		} catch (Exception e) {
			e.printStackTrace();
			response.setValue(getString(R.string.error_service));
		}
		
		originalRequest.reply(response);
	}
	
	private void handlePlace(Request request) {
		Place place;
		Uri uri = request.getOrigin();
		String placeId = uri.getQueryParameter("id");
		// A uri carrying an id is looked up again through PlaceHelper; otherwise the place is
		// rebuilt from name, address and ll, which must be "lat,lon", and rating stays null.
		if (placeId != null)
			place = PlaceHelper.fetchDetails(this, placeId, getResources().getConfiguration().locale.getLanguage());
		else {
			String name = request.getOrigin().getQueryParameter("name");
			String address = request.getOrigin().getQueryParameter("address");
			String[] latlon = request.getOrigin().getQueryParameter("ll").split(",");
			double latitude = Double.parseDouble(latlon[0]);
			double longitude = Double.parseDouble(latlon[1]);
		    place = new Place(null, null, name, address, latitude, longitude, null);
		}

		if (place == null) {
			request.reply(getString(R.string.error_service));
			return;
		}
		
		// Vendor parameters written by Place.buildUri are read back here, so the vendor record
		// survives the round trip through the uri.
		place.vendorDetails = Place.VendorDetails.fromUri(uri);
		
		Response response = request.createResponse();
		Location location =(Location) request.getParcelable("mobi.dorvaza.cookie.LOCATION");
		RemoteViews collapsedBubble = PlaceHelper.createBubble(this, response.getUri(), place, location, 16, true, true, getResources().getConfiguration().locale.getLanguage());
		String speech = PlaceHelper.createSpeech(this, place, location);
		response.setValue(new Utterance(collapsedBubble, speech));
		request.reply(response);
	}
	
	private void handleSearch(Request request) {
		Token rootToken = request.getToken();
		Token placeTypeToken = rootToken.find("PlaceType");
		Token placeNameToken = rootToken.find("PlaceName");
		Token distanceToken = rootToken.find("PlaceDistance");
		Token pointToken = rootToken.find("PlacePoint");
		Token locationToken = rootToken.find("Location");
		// The place type is the name of the PlaceType token's first child.
		String placeType = placeTypeToken != null? placeTypeToken.getChild(0).getName() : null;
		String placeName = placeNameToken != null? placeNameToken.getSource() : null;
		// A spoken distance narrows the search radius to 5000 instead of 25000.
		int radius = distanceToken != null? 5000 : 25000;
		
		// With no name, the query is the resolved type value or its spoken text. With a name and a
		// type whose first child has no resolved value, the child's text is put in front, so type
		// "cafe" and name "Pushkin" give "cafe Pushkin".
		if (placeName == null || placeName.length() == 0) {
			if (placeTypeToken != null)
				placeName = placeTypeToken.resolveValue() != null? placeTypeToken.resolveValue() : placeTypeToken.getSource();
		} else if (placeTypeToken != null) {
			Token child = placeTypeToken.getChild(0);
			if (child.resolveValue() == null)
				placeName = child.getSource() + " " + placeName;
		}
		
		// The spoken point is appended to the query text, or is the query text when there is none.
		if (pointToken != null)
			placeName = placeName != null ? placeName + " " + pointToken.getSource() : pointToken.getSource();
		
		Location location = (Location) request.getParcelable("mobi.dorvaza.cookie.LOCATION");

		mobi.dorvaza.client.model.Location targetLocation = LocationResolver.getInstance().resolve(locationToken, request);
		// No response is created when the location cannot be resolved; only the text reply is
		// sent.
		if (targetLocation == null) {
			request.reply(getString(R.string.location_not_found));
			return;
		}
			
		Response response = request.createResponse();
		if (locationToken != null)
			response.putParcelable(7, "Location", targetLocation.toToken());
		
		ArrayList<Place> places = null;
		String language = getResources().getConfiguration().locale.getLanguage();
		// Without a point, the search is first ranked by "distance"; if that gives null or
		// nothing, or when a point was spoken, it runs again without the ranking.
		if (pointToken == null)
			places = PlaceHelper.search(this, placeName, placeType, targetLocation.latitude, targetLocation.longitude, radius, "distance", language);
		if (places == null || places.isEmpty())
			places = PlaceHelper.search(this, placeName, placeType, targetLocation.latitude, targetLocation.longitude, radius, language);
		
		if (places == null)
			response.setValue(getString(R.string.error_service));
		else if (places.isEmpty())
			response.setValue(getString(R.string.bubble_places_not_found));
		else if (places.size() == 1) {
			Place place = places.get(0);
			RemoteViews collapsedBubble = PlaceHelper.createBubble(this, response.getUri(), place, location, 16, true, true, language);
			String speech = PlaceHelper.createSpeech(this, place, location);
			response.setValue(new Utterance(collapsedBubble, speech));
		} else {
			// A vendor lookup failure is only logged, so the list still shows, with places keeping
			// whatever vendor details were set.
			try {
				PlaceHelper.populateVendorDetails(this, places);
			} catch (Exception e) {
				Logger.error("Can't populate vendor details", e);
			}
			RemoteListView listView = buildListView(places, location, response);
			String speech = PlaceHelper.createSpeech(this, places, location, rootToken);
			response.setValue(new Utterance(listView, speech));
		}
		
		request.reply(response);
	}

	private RemoteListView buildListView(ArrayList<Place> places, Location location, Response response) {
		// The keys here must match those read in createListAdapter.
		Bundle data = new Bundle();
		data.putParcelableArrayList("PLACES", places);
		data.putParcelable("mobi.dorvaza.cookie.LOCATION", location);
		RemoteListView listView = createListView(response, data);
		listView.setContainer(new RemoteViews(getPackageName(), R.layout.bubble_place_list));
		return listView;
	}
}
