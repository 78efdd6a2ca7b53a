/*
 * Represents a request as received: the PendingRequest that triggered it, the uri and extras it
 * arrived with, and a Session attached afterwards. Getters pass through to the PendingRequest for
 * the action, origin, component, resource id and extra. Replies depend on the session.
 * createResponse builds a uri below the request uri from an id the session makes. reply and
 * replyStream check the session and the uri prefix before handing the Response to sendResponse or
 * dispatchResponse.
 */
package mobi.dorvaza.base;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import mobi.dorvaza.base.content.LocalizedContext;

public final class Request implements Parcelable {

    private final PendingRequest pendingRequest;
    private final Uri uri;
    private final Bundle extras;
    private Session session;

    public Request(Parcel in) {
        session = Session.readSession(in);
        pendingRequest = PendingRequest.CREATOR.createFromParcel(in);
        uri = Uri.CREATOR.createFromParcel(in);
        extras = in.readBundle(Request.class.getClassLoader());
    }

    public Request(PendingRequest pendingRequest, Uri uri, Bundle extras) {
        this.pendingRequest = pendingRequest;
        this.uri = uri;
        this.extras = extras;
    }

    void attachSession(Session session) {
        // Attaching the same session again is allowed; a different one is refused.
        if (this.session != null && this.session != session) {
            throw new IllegalStateException("Session already attached");
        }
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    public String getAction() {
        return pendingRequest.getAction();
    }

    public Uri getUri() {
        return uri;
    }

    public Uri getOrigin() {
        return pendingRequest.getUri();
    }

    public ComponentName getComponent() {
        return pendingRequest.getComponent();
    }

    public int getResIdValue() {
        final ResId resId = pendingRequest.getResId();
        // 0 stands for no resource id.
        return resId != null ? resId.getId() : 0;
    }

    @Deprecated
    @SuppressWarnings("deprecation")
    public Token getToken() {
        return getExtraObject();
    }

    public <T> T getExtraObject() {
        return pendingRequest.getExtra();
    }

    public Bundle getExtras() {
        // Missing extras read as an empty Bundle, so the typed getters return defaults such as 0.0
        // or null instead of failing.
        return extras != null ? extras : Bundle.EMPTY;
    }

    public double getDouble(String key) {
        return getExtras().getDouble(key);
    }

    public <T extends Parcelable> T getParcelable(String key) {
        return getExtras().getParcelable(key);
    }

    public String getString(String key) {
        return getExtras().getString(key);
    }

    public ArrayList<String> getStringArrayList(String key) {
        return getExtras().getStringArrayList(key);
    }

    public Response createResponse() {
        final Uri uri = buildResponseUri();
        return new Response(uri);
    }

    public void reply(Response response) {
        checkAttached();
        checkUri(response.getUri());
        session.sendResponse(response);
    }

    public void replyStream(Response response) {
        checkAttached();
        checkUri(response.getUri());
        session.dispatchResponse(response);
    }

    public void reply(Object value) {
        // createResponse goes through buildResponseUri, which throws when no session is attached.
        final Response response = createResponse();
        response.setValue(value);
        session.sendResponse(response);
    }

    public void replyError(Throwable throwable) {
        throwable.printStackTrace();
        final Response response = createResponse();
        // The receiver gets only a message naming the component; the throwable itself goes to
        // standard error.
        response.setValue("Irrecoverable error in service " + response.getComponent());
        session.sendResponse(response);
    }

    private void checkAttached() {
        if (session == null) {
            throw new IllegalStateException("Session not attached");
        }
    }

    protected void checkUri(Uri responseUri) {
        if (!responseUri.toString().startsWith(uri.toString())) {
            throw new IllegalArgumentException("Wrong uri");
        }
    }

    public Uri buildResponseUri() {
        checkAttached();
        final String randomId = session.createRandomId();
        return uri.buildUpon().appendPath(randomId).build();
    }

    public Context createLocalizedContext(Context context) {
        return LocalizedContext.wrapWithLocale(context, AppUris.getLocale(uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must mirror the Parcel constructor: session, pending request, uri, extras.
        Session.writeSession(out, session, flags);
        pendingRequest.writeToParcel(out, flags);
        uri.writeToParcel(out, flags);
        out.writeBundle(extras);
    }

    public static final Creator<Request> CREATOR = new RequestCreator();

}
