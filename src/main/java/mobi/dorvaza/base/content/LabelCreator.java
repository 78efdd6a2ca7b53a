/*
 * Rebuilds a Label, which may be null, from a parcel and sizes Label arrays.
 */
package mobi.dorvaza.base.content;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Reads what Label.write wrote: a null package string alone stands for a null label.
 */
class LabelCreator implements Parcelable.Creator<Label> {
    @Override
    public Label createFromParcel(Parcel source) {
        final String packageName = source.readString();
        if (packageName == null) {
            return null;
        }
        // The rest is read in a fixed order: class name, component type, text, label id, icon id.
        // Label.write and this method must change together.
        final String className = source.readString();
        final int componentType = source.readInt();
        // TextUtils' creator keeps styled text styled.
        final CharSequence text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
        final int labelResId = source.readInt();
        final int iconResId = source.readInt();
        // A null class name leaves the label without a component, while its package is still kept.
        final ComponentName component = className != null ? new ComponentName(packageName, className) : null;
        return new Label(packageName, component, componentType, text, labelResId, iconResId);
    }

    @Override
    public Label[] newArray(int size) {
        return new Label[size];
    }
}
