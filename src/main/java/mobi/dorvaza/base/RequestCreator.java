/*
 * Parcelable creator that rebuilds a Request from a parcel through its constructor.
 */
package mobi.dorvaza.base;

import android.os.Parcel;
import android.os.Parcelable;

class RequestCreator implements Parcelable.Creator<Request> {
    @Override
    public Request createFromParcel(Parcel source) {
        return new Request(source);
    }

    @Override
    public Request[] newArray(int size) {
        return new Request[size];
    }
}
