/*
 * Parcelable creator for Place.
 */
package mobi.dorvaza.builtin.places;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads back a Place written by Place.writeToParcel.
 */
public class PlaceCreator implements Parcelable.Creator<Place> {
	@Override
	public Place createFromParcel(Parcel in) {
		return new Place(in);
	}

	@Override
	public Place[] newArray(int size) {
		// Makes an array of the given size with every slot null.
		return new Place[size];
	}
}
