/*
 * Describes a command that can be fired later: a target uri, an action, the component to handle
 * it, an optional package-qualified resource id, an optional label and an arbitrary extra. The
 * nested Builder gathers these piecemeal, and in build it uses AppUris to fill in from the uri
 * what was left out: the component's package or the whole component, and the resource's package.
 * createPendingIntent puts the finished object as an extra on a broadcast aimed at the uri's
 * authority package. Both the request and the Builder are Parcelable, and each writes and reads
 * its fields in one fixed order.
 */
package mobi.dorvaza.base;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import mobi.dorvaza.base.content.Label;

public final class PendingRequest implements Parcelable {

    private final Uri uri;
    private final String action;
    private final ComponentName component;
    private final ResId resId;
    private final Label label;
    private final Object extra;

    @Deprecated
    public PendingRequest(Uri uri, int resId, Token extra) {
        // The deprecated forms fix the action to the COMMAND action and take the component and
        // resource package from the uri. They set no label, so getLabel falls back to the
        // component.
        this(uri, "mobi.dorvaza.intent.action.COMMAND", AppUris.componentOf(uri),
                Builder.resolveResId(uri, resId), null, extra);
    }

    @Deprecated
    public PendingRequest(Uri uri, Class<?> component, int resId, Token extra) {
        this(uri, "mobi.dorvaza.intent.action.COMMAND", Builder.resolveComponent(uri, component),
                Builder.resolveResId(uri, resId), null, extra);
    }

    @Deprecated
    public PendingRequest(Uri uri, ComponentName component, ResId resId, Token extra) {
        this(uri, "mobi.dorvaza.intent.action.COMMAND", component, resId, null, extra);
    }

    protected PendingRequest(Uri uri, String action, ComponentName component, ResId resId, Label label, Object extra) {
        this.uri = uri;
        this.action = action;
        this.component = component;
        this.resId = resId;
        this.label = label;
        this.extra = extra;
    }

    public Label getLabel() {
        // A set label wins; otherwise the label is derived from the component through
        // Label.forActivity.
        return label != null ? label : Label.forActivity(getComponent());
    }

    public String getAction() {
        return action;
    }

    public Uri getUri() {
        return uri;
    }

    public ComponentName getComponent() {
        return component;
    }

    public ResId getResId() {
        return resId;
    }

    @SuppressWarnings("unchecked")
    public <T> T getExtra() {
        return (T) extra;
    }

    public PendingIntent createPendingIntent(Context context) {
        return createPendingIntent(context, 0);
    }

    public PendingIntent createPendingIntent(Context context, int requestCode) {
        final Intent intent = new Intent();
        intent.setAction("mobi.dorvaza.intent.action.PROCESS_REQUEST");
        // Data is the uri unchanged, so two requests with the same uri and request code map to one
        // PendingIntent. Because matching ignores extras, with flags 0 the first request's extra
        // is kept.
        intent.setPackage(uri.getAuthority());
        intent.setData(uri);
        intent.putExtra("mobi.dorvaza.intent.extra.PENDING_REQUEST", this);
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        return PendingIntent.getBroadcast(context, requestCode, intent, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes. The extra is read back with this class's
     * loader so that this package's types can be rebuilt.
     */
    PendingRequest(Parcel in) {
        uri = Uri.CREATOR.createFromParcel(in);
        action = in.readString();
        component = ComponentName.readFromParcel(in);
        resId = ResId.CREATOR.createFromParcel(in);
        label = Label.CREATOR.createFromParcel(in);
        extra = in.readValue(PendingRequest.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Uri.writeToParcel(out, uri);
        out.writeString(action);
        ComponentName.writeToParcel(component, out);
        ResId.writeToParcel(out, resId);
        Label.write(label, out, flags);
        // The extra must be of a type that Parcel.writeValue accepts, or writing fails at runtime.
        out.writeValue(extra);
    }

    public static final Creator<PendingRequest> CREATOR = new PendingRequestCreator();

    /**
     * Assembles <code>PendingRequest</code> instances.
     */
    public static final class Builder implements Parcelable {

        private String action;
        /**
         * The component and the resource are kept as loose parts so that build can fill a missing
         * package from the uri.
         */
        private String componentPackage;
        private String componentClass;
        private String resPackage;
        private int resId;
        private Label label;
        private Object extra;

        public Builder() {
        }

        public Builder(String action, Class<?> componentClass) {
            setAction(action);
            setComponent(componentClass);
        }

        public Builder(String action, Context context, Class<?> componentClass) {
            setAction(action);
            setComponent(context, componentClass);
        }

        public Builder setLabel(Label label) {
            this.label = label;
            return this;
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        private ComponentName resolveComponent(Uri uri) {
            ComponentName component;
            // Order of precedence: an explicit package and class; a class alone, with the package
            // taken from the uri; nothing at all, with the whole component derived from the uri;
            // otherwise an IllegalStateException.
            if (componentPackage != null && componentClass != null) {
                component = new ComponentName(componentPackage, componentClass);
            } else if (componentClass != null) {
                // For example, setComponent(Foo.class) followed by build on a uri of package p
                // gives package p with Foo's full class name.
                component = resolveComponent(uri, componentClass);
            } else if (uri != null && !AppUris.isEmpty(uri)) {
                component = AppUris.componentOf(uri);
            } else {
                throw new IllegalStateException("Component is not set and cannot be inferred from " + uri);
            }
            return component;
        }

        public Builder setComponent(Class<?> componentClass) {
            return setComponent(null, componentClass.getName());
        }

        public Builder setComponent(Context context, Class<?> componentClass) {
            return setComponent(context.getPackageName(), componentClass.getName());
        }

        public Builder setComponent(String componentPackage, String componentClass) {
            // A package without a class is rejected. Passing both as null clears the component, so
            // build infers it again.
            if (componentPackage != null && componentClass == null) {
                throw new IllegalArgumentException("Cannot set component's package without setting component's class");
            }
            this.componentPackage = componentPackage;
            this.componentClass = componentClass;
            return this;
        }

        public Builder setComponent(ComponentName component) {
            return setComponent(component != null ? component.getPackageName() : null,
                    component != null ? component.getClassName() : null);
        }

        protected ResId resolveResId(Uri uri) {
            ResId resId;
            // With an explicit package the id is used as given, even 0. Without one, the static
            // resolveResId takes over.
            if (resPackage != null) {
                resId = new ResId(resPackage, this.resId);
            } else {
                resId = resolveResId(uri, this.resId);
            }
            return resId;
        }

        public Builder setResId(int resId) {
            return setResId(null, resId);
        }

        public Builder setResId(String resPackage, int resId) {
            this.resPackage = resPackage;
            this.resId = resId;
            return this;
        }

        public Builder setResId(ResId resId) {
            // A null ResId becomes package null and id 0, which build then turns into no resource
            // id at all.
            return setResId(resId != null ? resId.getPackageName() : null,
                    resId != null ? resId.getId() : 0);
        }

        public Builder setExtra(Object extra) {
            this.extra = extra;
            return this;
        }

        public PendingRequest build(Uri uri) {
            // The component is resolved first, so a missing or uninferrable component throws
            // before the resource id is looked at. The Builder itself is left unchanged and can
            // build again.
            final ComponentName component = resolveComponent(uri);
            final ResId resId = resolveResId(uri);
            return new PendingRequest(uri, action, component, resId, label, extra);
        }

        public PendingRequest build(Request request) {
            // Targets the request's origin, which is the uri of the PendingRequest it came from.
            return build(request.getOrigin());
        }

        public PendingRequest build(Response response) {
            return build(response.getUri());
        }


        public int describeContents() {
            return 0;
        }

        public Builder copy() {
            // A shallow copy: the label and extra are shared with the original, while the other
            // fields are ints or immutable strings.
            final Builder builder = new Builder();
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

        public void writeToParcel(Parcel out, int flags) {
            out.writeString(action);
            out.writeString(componentPackage);
            out.writeString(componentClass);
            out.writeString(resPackage);
            out.writeInt(resId);
            Label.write(label, out, flags);
            out.writeValue(extra);
        }

        Builder readFromParcel(Parcel in) {
            action = in.readString();
            componentPackage = in.readString();
            componentClass = in.readString();
            resPackage = in.readString();
            resId = in.readInt();
            label = Label.CREATOR.createFromParcel(in);
            extra = in.readValue(PendingRequest.class.getClassLoader());
            return this;
        }

        public static final Creator<Builder> CREATOR = new PendingRequestBuilderCreator();

        public static ComponentName resolveComponent(Uri uri, Class<?> componentClass) {
            return resolveComponent(uri, componentClass.getName());
        }

        public static ComponentName resolveComponent(Uri uri, String componentClass) {
            // Throws when the uri is null or AppUris reports it empty, because the package then
            // has no source.
            if (uri == null || AppUris.isEmpty(uri)) {
                throw new IllegalStateException("Component's package is not set and cannot be inferred from " + uri);
            }
            return new ComponentName(AppUris.getPackageName(uri), componentClass);
        }

        public static ResId resolveResId(Uri uri, int resId) {
            ResId res;
            // An id of 0 means none and yields null without touching the uri. A nonzero id such as
            // 5 on a uri of package p gives ResId(p, 5).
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
}
