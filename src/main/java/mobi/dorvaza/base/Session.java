/*
 * Wraps a remote IntentHandler binder together with a Uri. The response and request helpers build
 * intents with fixed actions and extras and funnel them all through sendIntent, which turns remote
 * failures into unchecked exceptions. A session travels across processes as its binder followed by
 * its uri. readSession and writeSession add an int presence marker in front of that, so a null
 * session can be encoded.
 */
package mobi.dorvaza.base;

import android.content.Intent;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.Random;

/**
 * Parcelable session that forwards intents to a remote service and is identified by a uri.
 */
public final class Session implements Parcelable, IntentHandler {
    private final IntentHandler service;
    private final Uri uri;
    private final Random random = new Random();

    public Session(IBinder service, Uri uri) {
        this.service = IntentHandlerStub.asInterface(service);
        this.uri = uri;
    }

    public Session(Parcel in) {
        super();
        service = IntentHandlerStub.asInterface(in.readStrongBinder());
        uri = Uri.CREATOR.createFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the service's own binder, so the receiving side can rebuild a proxy to the same
        // service. The binder-then-uri order must match the Parcel constructor.
        out.writeStrongBinder(asBinder());
        uri.writeToParcel(out, flags);
    }

    @Override
    public IBinder asBinder() {
        return service.asBinder();
    }

    /**
     * @return the session's uri
     */
    public Uri getUri() {
        return uri;
    }

    /**
     * Creates a random id as an 8 hex digit presentation of a random int.
     *
     * @return random id
     */
    protected String createRandomId() {
        // The "%08x" format pads to eight lowercase hex digits, and negative ints print in two's
        // complement: 255 gives 000000ff and -1 gives ffffffff.
        return String.format("%08x", random.nextInt());
    }

    public void sendResponse(Response response) {
        sendResponseTo(response.getUri(), response);
    }

    /**
     * Behaves exactly like sendResponse and sends to the response's own uri.
     */
    public void dispatchResponse(Response response) {
        sendResponseTo(response.getUri(), response);
    }

    public void sendResponseTo(Uri to, Response response) {
        Intent intent = new Intent("mobi.dorvaza.intent.action.PUT_RESPONSE");

        // The target uri travels as the intent data, while the response itself goes in an extra.
        intent.setData(to);
        intent.putExtra("mobi.dorvaza.intent.extra.RESPONSE", response);
        // do not set target component
        sendIntent(intent);
    }

    public void sendRequest(PendingRequest request) {
        Intent intent = new Intent("mobi.dorvaza.intent.action.PROCESS_REQUEST");

        intent.putExtra("mobi.dorvaza.intent.extra.PENDING_REQUEST", request);
        // do not set target component
        sendIntent(intent);
    }

    @Override
    public void sendIntent(Intent intent) {
        try {
            service.sendIntent(intent);
        } catch (DeadObjectException e) {
            throw new IllegalStateException(e);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected static Session readSession(Parcel in) {
        final int marker = in.readInt();

        // The marker must be consumed before the constructor reads the binder. Only -1 means null,
        // and any other value is followed by session data.
        return (marker == -1) ? null : new Session(in);
    }

    protected static void writeSession(Parcel dest, Session session, int flags) {
        if (session == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            session.writeToParcel(dest, flags);
        }
    }

    public static final Parcelable.Creator<Session> CREATOR = new SessionCreator();
}
