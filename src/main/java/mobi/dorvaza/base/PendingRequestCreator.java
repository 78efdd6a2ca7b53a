/*
 * Parcelable creator that rebuilds a PendingRequest through its parcel constructor and sizes
 * arrays for it.
 */
package mobi.dorvaza.base;

import android.os.Parcel;
import android.os.Parcelable;

class PendingRequestCreator implements Parcelable.Creator<PendingRequest> {
    @Override
    public PendingRequest createFromParcel(Parcel source) {
        return new PendingRequest(source);
    }

    @Override
    public PendingRequest[] newArray(int size) {
        return new PendingRequest[size];
    }
}
