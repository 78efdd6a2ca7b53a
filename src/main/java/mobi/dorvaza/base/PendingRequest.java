package mobi.dorvaza.base;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import mobi.dorvaza.base.content.Label;

/**
 * Parcelable description of a command that can be triggered later: the target uri, action,
 * component, resource id, label and an arbitrary extra.
 */
public final class PendingRequest implements Parcelable {

    private final Uri uri;
    private final String action;
    private final ComponentName component;
    private final ResId resId;
    private final Label label;
    private final Object extra;

    @Deprecated
    public PendingRequest(Uri uri, int resId, Token extra) {
        // The component is inferred from the uri. A resId of 0 resolves to a null ResId.
        this(uri, "mobi.dorvaza.intent.action.COMMAND", AppUris.componentOf(uri),
                PendingRequest$Builder.resolveResId(uri, resId), null, extra);
    }

    @Deprecated
    public PendingRequest(Uri uri, Class<?> component, int resId, Token extra) {
        this(uri, "mobi.dorvaza.intent.action.COMMAND", PendingRequest$Builder.resolveComponent(uri, component),
                PendingRequest$Builder.resolveResId(uri, resId), null, extra);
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
        // Falls back to the component's activity label when no label was given.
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

    /**
     * This cast is unchecked, so asking for the wrong T fails with ClassCastException at the
     * caller.
     */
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
        intent.setPackage(uri.getAuthority());
        // Setting the uri as data keeps PendingIntents for different uris from collapsing into
        // one, because extras take no part in intent matching.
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
     * The read order must mirror writeToParcel: uri, action, component, resId, label, extra.
     */
    PendingRequest(Parcel in) {
        uri = Uri.CREATOR.createFromParcel(in);
        action = in.readString();
        component = ComponentName.CREATOR.createFromParcel(in);
        resId = ResId.CREATOR.createFromParcel(in);
        label = Label.CREATOR.createFromParcel(in);
        // Because extra goes through writeValue, it must be a type Parcel can write.
        extra = in.readValue(PendingRequest.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Uri.writeToParcel(out, uri);
        out.writeString(action);
        ComponentName.writeToParcel(component, out);
        ResId.writeToParcel(out, resId);
        Label.write(label, out, flags);
        out.writeValue(extra);
    }

    public static final Creator<PendingRequest> CREATOR = new PendingRequestCreator();


}
