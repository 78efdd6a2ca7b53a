/*
 * Parcelable creator for PendingRequest.Builder: a fresh Builder reads its own fields back with
 * readFromParcel, and whatever that returns is the result.
 */
package mobi.dorvaza.base;

import android.os.Parcel;
import android.os.Parcelable;

class PendingRequestBuilderCreator implements Parcelable.Creator<PendingRequest.Builder> {
    @Override
    public PendingRequest.Builder createFromParcel(Parcel source) {
        return new PendingRequest.Builder().readFromParcel(source);
    }

    @Override
    public PendingRequest.Builder[] newArray(int size) {
        return new PendingRequest.Builder[size];
    }
}
