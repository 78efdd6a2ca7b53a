/*
 * Rebuilds ResId objects from a parcel that holds a package string followed by an int id. It
 * returns null when the package string is null, and both interface methods delegate to public
 * helpers.
 */
package mobi.dorvaza.base;

import android.os.Parcel;
import android.os.Parcelable;

class ResIdCreator implements Parcelable.Creator<ResId> {
    @Override
    public ResId createFromParcel(Parcel source) {
        return readResId(source);
    }

    @Override
    public ResId[] newArray(int size) {
        return createArray(size);
    }

    public ResId readResId(Parcel in) {
        String pkg = in.readString();
        int id = in.readInt();
        return pkg == null ? null : new ResId(pkg, id);
    }

    public ResId[] createArray(int size) {
        return new ResId[size];
    }
}
