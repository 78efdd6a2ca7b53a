/*
 * Holds a bookable place as the vendor's search returned it, plus an order for a table there, and
 * carries the place between components as a Parcel. writeToParcel and CREATOR must keep the same
 * field order: a presence flag, then the place info fields when present, then the name, then the
 * vendor details. Any field added to one must be added at the same spot in the other.
 */
package mobi.dorvaza.builtin.tomesto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import mobi.dorvaza.builtin.places.Place.VendorDetails;
import mobi.dorvaza.client.model.Date;
import mobi.dorvaza.client.model.Time;

/**
 * A place the table booking vendor (Tomesto) takes bookings for: its name, the vendor's record of
 * it, and what its search tells of it (address, position, features). A place rebuilt from a
 * request uri has no place info.
 */
public class Tomesto implements Parcelable {
	/**
	 * Reads back what writeToParcel wrote, in the same order. A flag of 0 leaves placeInfo null
	 * and goes straight to the name, as for a place rebuilt from a request uri.
	 */
	public static final Creator<Tomesto> CREATOR = new Creator<Tomesto>() {
		@Override
		public Tomesto createFromParcel(Parcel in) {
			PlaceInfo placeInfo = null;
			if (in.readInt() != 0) {
				String address = in.readString();
				double latitude = in.readDouble();
				double longitude = in.readDouble();
				ArrayList<String> features = new ArrayList<String>();
				// readStringList fills the list it is given, so the list starts empty, and
				// features always comes back as an ArrayList whatever list type was written.
				in.readStringList(features);
				placeInfo = new PlaceInfo(address, latitude, longitude, features);
			}
			String name = in.readString();
			// The vendor details are read with their class's own loader so the Parcel can find the
			// VendorDetails creator.
			return new Tomesto(placeInfo, name, (VendorDetails) in.readParcelable(VendorDetails.class.getClassLoader()));
		}

		@Override
		public Tomesto[] newArray(int size) {
			return new Tomesto[size];
		}
	};

	public final PlaceInfo placeInfo;
	public final String name;
	/**
	 * Holds the vendor's id for the place, which createOrderView sends as the booking's where.
	 */
	private final VendorDetails vendor;

	public Tomesto(PlaceInfo placeInfo, String name, VendorDetails vendor) {
		this.placeInfo = placeInfo;
		this.name = name;
		this.vendor = vendor;
	}

	public VendorDetails getVendor() {
		return vendor;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 1 when the place info fields follow, 0 when not; the reader branches on this int.
		dest.writeInt(placeInfo != null ? 1 : 0);
		if (placeInfo != null) {
			dest.writeString(placeInfo.address);
			dest.writeDouble(placeInfo.latitude);
			dest.writeDouble(placeInfo.longitude);
			dest.writeStringList(placeInfo.features);
		}
		dest.writeString(name);
		dest.writeParcelable(vendor, flags);
	}

	public static class PlaceInfo {
		public final String address;
		public final double latitude;
		public final double longitude;
		public final List<String> features;

		public PlaceInfo(String address, double latitude, double longitude, List<String> features) {
			this.address = address;
			this.latitude = latitude;
			this.longitude = longitude;
			this.features = features;
		}
	}

	/**
	 * A table to book: where, for whom (name and phone), for how many, on which day at what time.
	 */
	public static class Order {
		public final Tomesto place;
		public final String name;
		public final int persons;
		public final Date date;
		public final Time time;
		public final String phone;

		public Order(Tomesto place, String name, int persons, Date date, Time time, String phone) {
			this.place = place;
			this.name = name;
			this.persons = persons;
			this.date = date;
			this.time = time;
			this.phone = phone;
		}
	}
}
