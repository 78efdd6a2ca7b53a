/*
 * Describes how to display a component's label and icon. Explicit text takes precedence, then
 * resource ids looked up in the owning package, then the component's own manifest info. The static
 * factories build labels for services, activities and receivers from a ComponentName with no text
 * or resource ids, so they always fall back to the component info. Lookups go through
 * PackageManager, and a failed lookup yields null rather than an exception. Parcelling writes the
 * fields in a fixed order, and the static write method stands a null string in for an absent
 * label.
 */
package mobi.dorvaza.base.content;

import android.content.ComponentName;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class Label implements Parcelable {
    private final String packageName;
    private final ComponentName component;
    private final int componentType;
    private final CharSequence text;
    private final int labelResId;
    private final int iconResId;

    /*package*/ Label(String packageName, ComponentName component, int componentType,
                      CharSequence text, int labelResId, int iconResId) {
        this.packageName = packageName;
        this.component = component;
        this.componentType = componentType;
        this.text = text;
        this.labelResId = labelResId;
        this.iconResId = iconResId;
    }

    /**
     * Resolution order is explicit text, then labelResId in packageName, then the label from the
     * component info. The result is null only when all three fail.
     */
    public CharSequence loadLabel(PackageManager pm) {
        if (text != null) {
            return text;
        } else {
            CharSequence result;

            // An id of 0 means no resource. If getText returns null, the lookup continues to the
            // component info.
            if (labelResId != 0) {
                result = pm.getText(packageName, labelResId, null);
                if (result != null) {
                    return result;
                }
            }

            ComponentInfo componentInfo = findComponentInfo(pm);

            return componentInfo == null ? null : componentInfo.loadLabel(pm);
        }
    }

    public Drawable loadIcon(PackageManager pm) {
        Drawable result;

        // There is no explicit drawable, so an icon comes only from iconResId or, failing that,
        // from the component info.
        if (iconResId != 0) {
            result = pm.getDrawable(packageName, iconResId, null);
            if (result != null) {
                return result;
            }
        }

        ComponentInfo componentInfo = findComponentInfo(pm);

        return componentInfo == null ? null : componentInfo.loadIcon(pm);
    }

    /**
     * Returns null when there is no component, when the type is not one of the four constants, or
     * when the package manager reports NameNotFoundException, which is swallowed.
     */
    private ComponentInfo findComponentInfo(PackageManager pm) {
        ComponentInfo result = null;

        if (component != null) {
            try {
                // No factory in this class produces COMPONENT_TYPE_PROVIDER, so that branch is
                // reached only through the package-private constructor.
                switch (componentType) {
                    case COMPONENT_TYPE_ACTIVITY:
                        result = pm.getActivityInfo(component, 0);
                        break;
                    case COMPONENT_TYPE_SERVICE:
                        result = pm.getServiceInfo(component, 0);
                        break;
                    case COMPONENT_TYPE_RECEIVER:
                        result = pm.getReceiverInfo(component, 0);
                        break;
                    case COMPONENT_TYPE_PROVIDER:
                        result = pm.getProviderInfo(component, 0);
                        break;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        // Only the class name is written. The package name is written separately, first, as
        // packageName.
        dest.writeString(component != null ? component.getClassName() : null);
        dest.writeInt(componentType);
        TextUtils.writeToParcel(text, dest, flags);
        dest.writeInt(labelResId);
        dest.writeInt(iconResId);
    }

    public static Label forService(ComponentName component) {
        return new Label(component.getPackageName(), component, COMPONENT_TYPE_SERVICE, null, 0, 0);
    }

    public static Label forActivity(ComponentName component) {
        return new Label(component.getPackageName(), component, COMPONENT_TYPE_ACTIVITY, null, 0, 0);
    }

    public static Label forReceiver(ComponentName component) {
        return new Label(component.getPackageName(), component, COMPONENT_TYPE_RECEIVER, null, 0, 0);
    }

    public static void write(Label label, Parcel destination, int flags) {
        if (label == null) {
            // The null string takes the slot where packageName would otherwise start the label's
            // data.
            destination.writeString(null);  // write null marker
        } else {
            label.writeToParcel(destination, flags);
        }
    }

    public static final Parcelable.Creator<Label> CREATOR = new LabelCreator();


    /**
     * Component type codes are stored in componentType and written to the parcel as an int, which
     * selects the PackageManager lookup in findComponentInfo.
     */
    private static final int COMPONENT_TYPE_ACTIVITY = 1;
    private static final int COMPONENT_TYPE_SERVICE = 2;
    private static final int COMPONENT_TYPE_RECEIVER = 3;
    private static final int COMPONENT_TYPE_PROVIDER = 4;
}
