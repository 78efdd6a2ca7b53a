/*
 * Marks a reply as still in progress. It holds no state, so parcelling writes nothing, reading
 * back just makes a fresh instance, and any two instances mean the same.
 */
package mobi.dorvaza.client.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A response value that shows a progress bubble until the agent replies again.
 */
public final class RemoteProgressBar implements Parcelable {

    public static RemoteProgressBar create() {
        return new RemoteProgressBar();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<RemoteProgressBar> CREATOR = new Creator<RemoteProgressBar>() {
        @Override
        public RemoteProgressBar createFromParcel(Parcel source) {
            // Reads nothing, matching the empty writeToParcel.
            return create();
        }

        @Override
        public RemoteProgressBar[] newArray(int size) {
            return new RemoteProgressBar[size];
        }
    };
}
