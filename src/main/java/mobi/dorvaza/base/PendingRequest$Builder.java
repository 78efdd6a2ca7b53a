package mobi.dorvaza.base;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import mobi.dorvaza.base.content.Label;

/**
 * Assembles <code>PendingRequest</code> instances.
 */
public final class PendingRequest$Builder implements Parcelable {

    private String action;
    private String componentPackage;
    private String componentClass;
    private String resPackage;
    private int resId;
    private Label label;
    private Object extra;

    public PendingRequest$Builder() {
    }

    public PendingRequest$Builder(String action, Class<?> componentClass) {
        setAction(action);
        setComponent(componentClass);
    }

    public PendingRequest$Builder(String action, Context context, Class<?> componentClass) {
        setAction(action);
        setComponent(context, componentClass);
    }

    public PendingRequest$Builder setLabel(Label label) {
        this.label = label;
        return this;
    }

    public PendingRequest$Builder setAction(String action) {
        this.action = action;
        return this;
    }

    /**
     * Precedence: an explicit package and class come first. A class alone takes its package from
     * the uri. With nothing set, the component comes from the uri. Otherwise this throws.
     */
    private ComponentName resolveComponent(Uri uri) {
        ComponentName component;
        if (componentPackage != null && componentClass != null) {
            component = new ComponentName(componentPackage, componentClass);
        } else if (componentClass != null) {
            component = resolveComponent(uri, componentClass);
        } else if (uri != null && !AppUris.isEmpty(uri)) {
            component = AppUris.componentOf(uri);
        } else {
            throw new IllegalStateException("Component is not set and cannot be inferred from " + uri);
        }
        return component;
    }

    public PendingRequest$Builder setComponent(Class<?> componentClass) {
        // The package is left null so that build fills it in from the uri.
        return setComponent((String) null, componentClass.getName());
    }

    public PendingRequest$Builder setComponent(Context context, Class<?> componentClass) {
        return setComponent(context.getPackageName(), componentClass.getName());
    }

    public PendingRequest$Builder setComponent(String componentPackage, String componentClass) {
        // A package without a class is rejected, while a class without a package is resolved at
        // build time.
        if (componentPackage != null && componentClass == null) {
            throw new IllegalArgumentException("Cannot set component's package without setting component's class");
        }
        this.componentPackage = componentPackage;
        this.componentClass = componentClass;
        return this;
    }

    public PendingRequest$Builder setComponent(ComponentName component) {
        // Passing null clears both the package and the class.
        return setComponent(component != null ? component.getPackageName() : null,
                component != null ? component.getClassName() : null);
    }

    protected ResId resolveResId(Uri uri) {
        ResId resId;
        // An explicit package wins. Otherwise the uri's package is used, and an id of 0 yields no
        // ResId.
        if (resPackage != null) {
            resId = new ResId(resPackage, this.resId);
        } else {
            resId = resolveResId(uri, this.resId);
        }
        return resId;
    }

    public PendingRequest$Builder setResId(int resId) {
        // A null package means the id is resolved against the build uri.
        return setResId((String) null, resId);
    }

    public PendingRequest$Builder setResId(String resPackage, int resId) {
        this.resPackage = resPackage;
        this.resId = resId;
        return this;
    }

    public PendingRequest$Builder setResId(ResId resId) {
        // Passing null resets the id to 0, which build turns into a null ResId.
        return setResId(resId != null ? resId.getPackageName() : null,
                resId != null ? resId.getId() : 0);
    }

    public PendingRequest$Builder setExtra(Object extra) {
        this.extra = extra;
        return this;
    }

    /**
     * The uri may be null only if both package and class are set, and resId is 0 or has its own
     * package. Building does not change the builder, so it can be reused.
     */
    public PendingRequest build(Uri uri) {
        final ComponentName component = resolveComponent(uri);
        final ResId resId = resolveResId(uri);
        return new PendingRequest(uri, action, component, resId, label, extra);
    }

    public PendingRequest build(Request request) {
        return build(request.getOrigin());
    }

    public PendingRequest build(Response response) {
        return build(response.getUri());
    }


    public int describeContents() {
        return 0;
    }

    /**
     * This is a shallow copy: label and extra are shared with the original.
     */
    public PendingRequest$Builder copy() {
        final PendingRequest$Builder builder = new PendingRequest$Builder();
        builder.action = action;
        builder.componentPackage = componentPackage;
        builder.componentClass = componentClass;
        builder.resPackage = resPackage;
        builder.resId = resId;
        builder.label = label;
        builder.extra = extra;
        return builder;
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * The field order must match readFromParcel.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(action);
        out.writeString(componentPackage);
        out.writeString(componentClass);
        out.writeString(resPackage);
        out.writeInt(resId);
        Label.write(label, out, flags);
        out.writeValue(extra);
    }

    private PendingRequest$Builder readFromParcel(Parcel in) {
        action = in.readString();
        componentPackage = in.readString();
        componentClass = in.readString();
        resPackage = in.readString();
        resId = in.readInt();
        label = Label.CREATOR.createFromParcel(in);
        extra = in.readValue(PendingRequest.class.getClassLoader());
        return this;
    }

    public static final Creator<PendingRequest$Builder> CREATOR = new PendingRequestBuilderCreator();

    public static ComponentName resolveComponent(Uri uri, Class<?> componentClass) {
        return resolveComponent(uri, componentClass.getName());
    }

    /**
     * Throws IllegalStateException when the uri is null or empty, because then there is no package
     * to infer.
     */
    public static ComponentName resolveComponent(Uri uri, String componentClass) {
        if (uri == null || AppUris.isEmpty(uri)) {
            throw new IllegalStateException("Component's package is not set and cannot be inferred from " + uri);
        }
        return new ComponentName(AppUris.getPackageName(uri), componentClass);
    }

    public static ResId resolveResId(Uri uri, int resId) {
        ResId res;
        // Zero means no resource, so null is returned without needing a uri.
        if (resId != 0) {
            if (uri == null || AppUris.isEmpty(uri)) {
                throw new IllegalStateException("Dispatch's package is not set and cannot be inferred from " + uri);
            }
            res = new ResId(AppUris.getPackageName(uri), resId);
        } else {
            res = null;
        }
        return res;
    }

}
