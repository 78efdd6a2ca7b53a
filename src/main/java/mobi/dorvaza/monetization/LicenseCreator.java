/*
 * Rebuilds a License from a Parcel by reading five strings in a fixed order: account name and
 * type, component package and class, then the terms URI. Whatever writes a License to a Parcel
 * must use that same order. A null first string stands for a null License, and nothing more is
 * read in that case.
 */
package mobi.dorvaza.monetization;

import android.accounts.Account;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

class LicenseCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return readLicense(in);
    }

    public License readLicense(Parcel in) {
        String name = in.readString();
        if (name == null) {
            return null;
        }
        String type = in.readString();
        Account account = new Account(name, type);

        String componentPackage = in.readString();
        String componentClass = in.readString();
        ComponentName component = new ComponentName(componentPackage, componentClass);

        Uri terms = Uri.parse(in.readString());
        return new License(account, component, terms);
    }

    @Override
    public Object[] newArray(int size) {
        return newLicenseArray(size);
    }

    public License[] newLicenseArray(int size) {
        return new License[size];
    }
}
