/*
 * Parcelable creator that rebuilds a PendingInput through its parcel constructor and makes
 * PendingInput arrays.
 */
package mobi.dorvaza.base;

import android.os.Parcel;
import android.os.Parcelable;

class PendingInputCreator implements Parcelable.Creator<PendingInput> {
    @Override
    public PendingInput createFromParcel(Parcel source) {
        return new PendingInput(source);
    }

    @Override
    public PendingInput[] newArray(int size) {
        return new PendingInput[size];
    }
}
