/*
 * Parcelable creator that rebuilds an Utterance through its parcel constructor and makes Utterance
 * arrays.
 */
package mobi.dorvaza.base.content;

import android.os.Parcel;
import android.os.Parcelable;

class UtteranceCreator implements Parcelable.Creator<Utterance> {
    @Override
    public Utterance createFromParcel(Parcel source) {
        return new Utterance(source);
    }

    @Override
    public Utterance[] newArray(int size) {
        return new Utterance[size];
    }
}
