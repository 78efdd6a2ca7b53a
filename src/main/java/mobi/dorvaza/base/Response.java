/*
 * Collects what a handler sends back for one request: a value, a recognition state and per-scope
 * bundles, all addressed by a uri. The component is derived from that uri on construction and
 * again after unparcelling. The put methods write into the bundle chosen by the key, create it on
 * first use, and return this for chaining. A response can also create follow-up objects bound to
 * its uri: a PendingInput carrying text, and a PendingRequest whose uri has its query replaced.
 */
package mobi.dorvaza.base;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Locale;

import mobi.dorvaza.base.content.Label;

/**
 * A reply to a request. It holds the uri, the component derived from it, a value, a recognition
 * state, up to three bundles keyed 0, 3 and 7 (for its component, its package and every agent),
 * and a label.
 */
public final class Response implements Parcelable {
    private final Uri uri;
    private final ComponentName component;
    private Object value;
    private RecognitionScope state;
    private Bundle componentBundle;
    private Bundle packageBundle;
    private Bundle globalBundle;
    private Label label;

    public Response(Uri uri) {
        this.uri = uri;
        this.component = AppUris.componentOf(this.uri);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone breaks
     * every field read after the change.
     */
    public Response(Parcel in) {
        uri = Uri.CREATOR.createFromParcel(in);
        component = AppUris.componentOf(uri);
        value = in.readValue(Response.class.getClassLoader());
        state = RecognitionScope.read(in);
        componentBundle = in.readBundle(Response.class.getClassLoader());
        packageBundle = in.readBundle(Response.class.getClassLoader());
        globalBundle = in.readBundle(Response.class.getClassLoader());
        label = Label.CREATOR.createFromParcel(in);
    }

    public ComponentName getComponent() {
        return component;
    }

    public Uri getUri() {
        return uri;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T) value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setValue(Object... values) {
        // The array becomes a single value: setValue(a, b) stores Object[] {a, b}. A single
        // argument picks the Object overload instead and is stored as is.
        setValue((Object) values);
    }

    public Response putDouble(int key, String field, double value) {
        getOrCreateBundle(key).putDouble(field, value);
        return this;
    }

    public Response putLong(int key, String field, long value) {
        getOrCreateBundle(key).putLong(field, value);
        return this;
    }

    public Response putParcelable(int key, String field, Parcelable value) {
        getOrCreateBundle(key).putParcelable(field, value);
        return this;
    }

    public Response putString(int key, String field, String value) {
        getOrCreateBundle(key).putString(field, value);
        return this;
    }

    public Response putStringArrayList(int key, String field, ArrayList<String> value) {
        getOrCreateBundle(key).putStringArrayList(field, value);
        return this;
    }

    public Response putNull(int key, String field) {
        // Stores a null String, so the field exists with a null value, which differs from leaving
        // it out.
        getOrCreateBundle(key).putString(field, null);
        return this;
    }

    public Response putNulls(int key, String... fields) {
        final Bundle bundle = getOrCreateBundle(key);
        for (String field : fields) {
            bundle.putString(field, null);
        }
        return this;
    }

    public Bundle getOrCreateBundle(int key) {
        final Bundle bundle;
        // Bundles are created lazily and then kept. Any key other than 0, 3 or 7 throws
        // IllegalArgumentException.
        switch (key) {
            case 0:
                if (componentBundle != null) {
                    bundle = componentBundle;
                } else {
                    componentBundle = bundle = new Bundle();
                }
                break;
            case 3:
                if (packageBundle != null) {
                    bundle = packageBundle;
                } else {
                    packageBundle = bundle = new Bundle();
                }
                break;
            case 7:
                if (globalBundle != null) {
                    bundle = globalBundle;
                } else {
                    globalBundle = bundle = new Bundle();
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
        return bundle;
    }

    public Bundle peekBundle(int key) {
        final Bundle bundle;
        // Unlike getOrCreateBundle this never creates a bundle, so it returns null for a scope
        // that nothing was put into.
        switch (key) {
            case 0:
                bundle = componentBundle;
                break;
            case 3:
                bundle = packageBundle;
                break;
            case 7:
                bundle = globalBundle;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return bundle;
    }

    public PendingInput createPendingInput(CharSequence text) {
        // The text is bound to this response's uri, which PendingInput requires to be non-null.
        return new PendingInput(uri, text);
    }

    @Deprecated
    public PendingRequest createPendingRequest(int resId, int query) {
        return createPendingRequest("mobi.dorvaza.intent.action.COMMAND", resId, query);
    }

    @Deprecated
    public PendingRequest createPendingRequest(int resId, String query) {
        return createPendingRequest("mobi.dorvaza.intent.action.COMMAND", resId, query);
    }

    public PendingRequest createPendingRequest(String action, int resId, int query) {
        // The int query is turned into its decimal text before it replaces the uri query.
        return createPendingRequest(action, resId, Integer.toString(query));
    }

    public PendingRequest createPendingRequest(String action, int resId, String query) {
        return new PendingRequest.Builder()
                .setAction(action)
                .setResId(resId)
                .build(uri.buildUpon().query(query).build());
    }

    public void setState(RecognitionScope state) {
        this.state = state;
    }

    private void setStateFor(int id, int flags, Locale locale) {
        // The state's resource id is always qualified by the package of this response's component.
        final String packageName = component.getPackageName();
        final ResId resId = new ResId(packageName, id);
        setState(new RecognitionScope(component, resId, flags, locale));
    }

    public void setStatusPositive(int id) {
        setStateFor(id, 16, null);
    }

    public void setStatusNegative(int id) {
        setStateFor(id, 17, null);
    }

    public RecognitionScope getState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor: uri, value, state, the three bundles,
        // then the label.
        uri.writeToParcel(out, flags);
        out.writeValue(value);
        RecognitionScope.write(state, out, flags);
        out.writeBundle(componentBundle);
        out.writeBundle(packageBundle);
        out.writeBundle(globalBundle);
        Label.write(label, out, flags);
    }

    public static final Creator<Response> CREATOR = new ResponseCreator();
}
