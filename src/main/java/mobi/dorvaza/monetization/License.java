/*
 * Immutable value that holds an account, a component and a licence uri, whose text LicenseUri
 * reads for status and expiry. It is written to a Parcel in a fixed field order. Ordering uses the
 * component only, while equality needs all three fields to match.
 */
package mobi.dorvaza.monetization;

import android.accounts.Account;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p/>
 * License value object
 */
public final class License implements Parcelable, Comparable {

    public static Parcelable.Creator<License> CREATOR = new LicenseCreator();

    public final Account account;
    public final ComponentName component;
    public final Uri uri;

    public License(Account account, ComponentName component, Uri uri) {
        this.account = account;
        this.component = component;
        this.uri = uri;
    }

    @Override
    public int compareTo(Object other) {
        return compareComponent((License) other);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof License && matches((License) other);
    }

    /**
     * Every field of this licence must be non-null, or this throws NullPointerException.
     */
    public boolean matches(License other) {
        return this.account.equals(other.account) && this.component.equals(other.component) && this.uri.equals(other.uri);
    }

    /**
     * Account and uri are ignored, so compareTo can return 0 for licences that equals reports as
     * different.
     */
    public int compareComponent(License other) {
        return this.component.compareTo(other.component);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes five strings: account name and type, package and class name, then the uri text. The
     * creator must read them back in this order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(account.name);
        parcel.writeString(account.type);
        parcel.writeString(component.getPackageName());
        parcel.writeString(component.getClassName());
        parcel.writeString(uri.toString());
    }


}
