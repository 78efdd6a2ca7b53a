/*
 * Parcelable creator that rebuilds a Session from a parcel through its constructor.
 */
package mobi.dorvaza.base;

import android.os.Parcel;
import android.os.Parcelable;

class SessionCreator implements Parcelable.Creator<Session> {
    @Override
    public Session createFromParcel(Parcel source) {
        return new Session(source);
    }

    @Override
    public Session[] newArray(int size) {
        return new Session[size];
    }
}
