/*
 * Pairs a package name with an integer resource id, and can also carry the type and entry names
 * that resolveNames looks up in that package's Resources. Equality and hashing use only the
 * package and the id, so a named and an unnamed instance of one resource are equal. Only the
 * package and the id are parcelled, so names do not survive a parcel round trip.
 */
package mobi.dorvaza.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

/**
 * Resource identifier qualified by the package it belongs to.
 */
public final class ResId implements Parcelable {

    private static final Pattern pattern = Pattern.compile(
            "@(?:(\\p{Alpha}\\p{Alnum}*(?:\\.\\p{Alpha}\\p{Alnum}*)*):)?(?:(?:(\\p{Lower}+)/(\\p{Alpha}[\\p{Alnum}_]+))|(0x\\p{XDigit}*|\\p{Digit}*))");

    private final String packageName;
    private final String typeName;
    private final String entryName;
    private final int id;

    private ResId(String packageName, String typeName, String entryName, int id) {
        // The package name must be non-null, because equals, matches and hashCode rely on it.
        if (packageName == null) throw new IllegalArgumentException("package name is null");
        this.packageName = packageName;
        this.typeName = typeName;
        this.entryName = entryName;
        this.id = id;
    }

    public ResId(String packageName, int id) {
        this(packageName, null, null, id);
    }

    public ResId(Context context, int id) {
        this(context.getPackageName(), null, null, id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o != null && o instanceof ResId && matches(((ResId) o).packageName, ((ResId) o).id);
    }

    public boolean matches(String packageName, int id) {
        return this.id == id && this.packageName.equals(packageName);
    }

    public boolean isNamed() {
        return entryName != null;
    }

    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        // The named form reads @pkg:type/entry. Otherwise the id is printed in hex with 0x, so
        // package a.b with id 0x7f010001 prints @a.b:0x7f010001.
        return isNamed() ? String.format("@%s:%s/%s", packageName, typeName, entryName) :
                String.format("@%s:%#08x", packageName, id);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode() * 31 + id;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeInt(id);
    }

    public static void writeToParcel(Parcel out, ResId resId) {
        // A null ResId is written as a null string and 0, so the reader still finds two fields in
        // their usual order.
        if (resId == null) {
            out.writeString(null);
            out.writeInt(0);
        } else {
            resId.writeToParcel(out, 0);
        }
    }

    public ResId resolveNames(Context context) throws PackageManager.NameNotFoundException {
        // Returns a new named instance and leaves this one unchanged; an instance that is already
        // named is returned as is. A package that is not installed raises NameNotFoundException.
        if (!isNamed()) {
            final Resources res = getResourcesFor(context, packageName);
            final String typeName = res.getResourceTypeName(id);
            final String entryName = res.getResourceEntryName(id);
            return new ResId(packageName, typeName, entryName, id);
        }
        return this;
    }

    private static Resources getResourcesFor(Context context, String packageName) throws PackageManager.NameNotFoundException {
        return packageName.equals(context.getPackageName()) ? context.getResources() :
                context.getPackageManager().getResourcesForApplication(packageName);
    }

    public static final Creator<ResId> CREATOR = new ResIdCreator();
}
