/*
 * Holds one place (a map point with name, address, optional rating, types and booking-vendor
 * record) and converts it between the forms the places code passes around. Places come from
 * geocoder Address objects, from resolved Location models, from search JSON through parseJson, or
 * from a Parcel. They go back out as a Parcel, an Address, a request uri that
 * PlacesAgent.handlePlace reads back, and a spoken short address. VendorDetails rides along inside
 * both the parcel and the uri.
 */
package mobi.dorvaza.builtin.places;

import android.location.Address;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.dorvaza.client.model.City;
import mobi.dorvaza.client.model.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Parcelable {
	public static final Creator<Place> CREATOR = new PlaceCreator();
	
	/**
	 * placeId comes from the JSON "reference" field and groupId from "id"; both are null for
	 * places built from an Address or Location.
	 */
	public final String placeId;
	public final String groupId;
	public final String name;
	public final String address;
	public final Double latitude;
	public final Double longitude;
	public final Double rating;
	public final String countryCode;
	/**
	 * The list is final but filled after construction, by parseJson or by the parcel constructor.
	 */
	public final List<String> types = new ArrayList<String>();
	public PlaceExtra extra;
	public VendorDetails vendorDetails;

	public Place(Address addr) {
		placeId = null;
		groupId = null;
		// Name is the street part of the address, or the first address line when there is none.
		name = addr.getThoroughfare() != null? addr.getThoroughfare() : addr.getAddressLine(0);
		address = addr.getAddressLine(0);
		latitude = addr.getLatitude();
		longitude = addr.getLongitude();
		rating = null;
		this.countryCode = addr.getCountryCode();
	}
	
	/**
	 * Fields are read in exactly the order writeToParcel writes them. A null rating comes back as
	 * 0.0, and extra is not in the parcel, so it is null after a round trip.
	 */
	public Place(Parcel in) {
		placeId = in.readString(); 
		groupId = in.readString(); 
		name = in.readString(); 
		address = in.readString(); 
		latitude = in.readDouble(); 
		longitude = in.readDouble(); 
		rating = in.readDouble();
		countryCode = in.readString();
		in.readStringList(this.types);
		vendorDetails = (VendorDetails) in.readParcelable(getClass().getClassLoader());
	}

	public Place(String placeId, String groupId, String name, String address, Double lat, Double lon, Double rating) {
		this.placeId = placeId;
		this.groupId = groupId;
		this.name = name;
		this.address = address;
		this.latitude = lat;
		this.longitude = lon;
		this.rating = rating;
		this.countryCode = null;
	}
	
	public Place(Location location) {
		placeId = null;
		groupId = null;
		name = location.name;
		address = name;
		latitude = location.latitude;
		longitude = location.longitude;
		// Unlike the other constructors, rating is 0 rather than null, and countryCode is set only
		// for a City.
		rating = 0d;
		this.countryCode = location instanceof City? ((City)location).countryCode : null;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(placeId);
		dest.writeString(groupId);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		// Parcels cannot hold a null double, so a missing rating is written as 0.
		dest.writeDouble(rating != null? rating : 0d);
		dest.writeString(countryCode);
		dest.writeStringList(types);
		dest.writeParcelable(vendorDetails, flags);
	}
	
	public Address toAddress() {
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, this.address);
		address.setThoroughfare(name);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		address.setCountryCode(countryCode);
		address.setLocality(this.address);
		return address;
	}
	
	/**
	 * Builds speakable text: cuts everything from the first "г." on, drops a trailing comma, turns
	 * commas into spaces and spells out abbreviations in the listed order, on every occurrence.
	 * "ул. Садовая, д. 5, г. Москва" becomes "ул. Садовая, д. 5", then "улица  Садовая  дом  5".
	 */
	public String getShortAddress() {
		String s = address;
		if (s.contains("г."))
			s = s.substring(0, s.indexOf("г.")).trim();
		
		if (s.endsWith(","))
			s = s.substring(0, s.length() - 1);
		
		s = s
			.replace(",", " ")
			.replace("д.", "дом ")
			.replace("к.", "корпус ")
			.replace("корп.", "корпус ")
			.replace("лит.", "литера ")
			.replace("пр.", "проспект ")
			.replace("просп.", "проспект ")
			.replace("ул.", "улица ")
			.replace("пер.", "переулок ");
		
		return s; 
	}
	
	/**
	 * A place with no recorded types, or a null argument, matches any filter. With types ["cafe"],
	 * hasAnyType("bar", "cafe") is true and hasAnyType("bar") is false.
	 */
	public boolean hasAnyType(String ...types) {
		if (types == null || this.types.isEmpty())
			return true;
		
		for (String type : types)
			if (this.types.contains(type))
				return true;
		return false;
	}
	
	/**
	 * Only scheme, authority and path of the base are kept, and its query is dropped. id, gid and
	 * vendor parameters are added only when set; ll is "lat,lon", the form handlePlace and
	 * VendorDetails.fromUri split on the comma.
	 */
	public Uri buildUri(Uri base) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(base.getScheme()).authority(base.getAuthority()).path(base.getPath());
		if (placeId != null)
			builder.appendQueryParameter("id", placeId);
		if (groupId != null)
			builder.appendQueryParameter("gid", groupId);
		builder
			.appendQueryParameter("name", name)
			.appendQueryParameter("address", address)
			.appendQueryParameter("ll", latitude + "," + longitude);
		if (vendorDetails != null)
			builder
			.appendQueryParameter("vn", vendorDetails.name)
			.appendQueryParameter("vid", vendorDetails.id)
			.appendQueryParameter("vt", vendorDetails.type)
			.appendQueryParameter("va", vendorDetails.address)
			.appendQueryParameter("vll", vendorDetails.latitude + "," + vendorDetails.longitude);
		return builder.build();
	}
	
	/**
	 * reference, id, name and geometry.location are required and throw if absent; the address
	 * comes from vicinity, else formatted_address; rating and types are optional.
	 */
	public static Place parseJson(JSONObject object) throws JSONException {
		String placeId = object.getString("reference");
		String groupId = object.getString("id");
		String name = object.getString("name");
		String address;
		if (object.has("vicinity"))
			address = object.getString("vicinity");
		else
			address = object.getString("formatted_address");
		JSONObject geometry = object.getJSONObject("geometry");
		JSONObject loc = geometry.getJSONObject("location");
		Double lat = loc.getDouble("lat");
		Double lon = loc.getDouble("lng");
		Double rating = null;
		if (object.has("rating"))
			rating = object.getDouble("rating");
		
		JSONArray types;
		if (object.has("types"))
			types = object.getJSONArray("types");
		else
			types = null;
		
		Place place = new Place(placeId, groupId, name, address, lat, lon, rating);
		if (types != null)
			for (int i = 0; i < types.length(); i++)
				place.types.add(types.getString(i));
		return place;
	}	
	
	/**
	 * One malformed entry in "results" throws for the whole list.
	 */
	public static ArrayList<Place> parseJsonList(JSONObject object) throws JSONException {
		ArrayList<Place> places = new ArrayList<Place>();
		JSONArray results = object.getJSONArray("results");
		for (int i = 0; i < results.length(); i++) {
			JSONObject entry = results.getJSONObject(i);
			Place place = Place.parseJson(entry);
			places.add(place);
		}
		return places;
	}	

	/**
	 * The record a booking vendor keeps for a place: its name, id and type there, its address and
	 * position. It travels in request uris as vn, vid, vt, va and vll ("lat,lon").
	 */
	public static class VendorDetails implements Parcelable {
		public static final Creator<VendorDetails> CREATOR = new Creator<VendorDetails>() {
			@Override
			public VendorDetails createFromParcel(Parcel in) {
				// The four strings and two doubles are read in writeToParcel order.
				return new VendorDetails(in.readString(), in.readString(), in.readString(), in.readString(), in.readDouble(), in.readDouble());
			}

			@Override
			public VendorDetails[] newArray(int size) {
				return new VendorDetails[size];
			}
		};

		public final String name;
		public final String id;
		public final String type;
		public final String address;
		public final double latitude;
		public final double longitude;

		public VendorDetails(String name, String id, String type, String address, double latitude, double longitude) {
			this.name = name;
			this.id = id;
			this.type = type;
			this.address = address;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		/**
		 * Null when the uri carries no vendor id.
		 */
		public static VendorDetails fromUri(Uri uri) {
			if (uri.getQueryParameter("vid") == null)
				return null;
			// When vid is present, vll must also be present as "lat,lon", or the split and parse
			// fail.
			String[] latlon = uri.getQueryParameter("vll").split(",");
			return new VendorDetails(uri.getQueryParameter("vn"), uri.getQueryParameter("vid"), uri.getQueryParameter("vt"),
					uri.getQueryParameter("va"), Double.parseDouble(latlon[0]), Double.parseDouble(latlon[1]));
		}

		/**
		 * The place at the base uri as Place.buildUri writes one (name, address, ll), with these
		 * details.
		 */
		public Uri toUri(Uri base) {
			return new Uri.Builder().scheme(base.getScheme()).authority(base.getAuthority()).path(base.getPath())
				.appendQueryParameter("name", name)
				.appendQueryParameter("address", address)
				.appendQueryParameter("ll", latitude + "," + longitude)
				.appendQueryParameter("vn", name)
				.appendQueryParameter("vid", id)
				.appendQueryParameter("vt", type)
				.appendQueryParameter("va", address)
				.appendQueryParameter("vll", latitude + "," + longitude)
				.build();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeString(id);
			dest.writeString(type);
			dest.writeString(address);
			dest.writeDouble(latitude);
			dest.writeDouble(longitude);
		}
	}
}
