/*
 * Holds text entered against an origin uri and turns it into a broadcast PendingIntent that
 * reaches only runtime-registered receivers in the package named by the uri's authority. The
 * intent carries the origin with its query replaced by the text, and also this object as an extra.
 * Parcelling writes the uri, then the text.
 */
package mobi.dorvaza.base;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class PendingInput implements Parcelable {

    private final Uri origin;
    private final CharSequence text;

    /**
     * Reads fields in the order writeToParcel writes them: uri first, then text.
     */
    public PendingInput(Parcel in) {
        origin = Uri.CREATOR.createFromParcel(in);
        text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
    }

    public PendingInput(Uri origin, CharSequence text) {
        if (origin == null) throw new NullPointerException("Origin cannot be null");
        this.origin = origin;
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Uri.writeToParcel(out, origin);
        TextUtils.writeToParcel(text, out, flags);
    }

    public Uri getOrigin() {
        return origin;
    }

    public String getText() {
        return text.toString();
    }

    public CharSequence getCharSequence() {
        return text;
    }

    public PendingIntent createPendingIntent(Context context) {
        return createPendingIntent(context, 0);
    }

    public PendingIntent createPendingIntent(Context context, int requestCode) {
        final Intent intent = new Intent();
        intent.setAction("mobi.dorvaza.intent.action.PROCESS_INPUT");
        intent.setPackage(origin.getAuthority());
        intent.setData(origin.buildUpon().query(text.toString()).build());
        intent.putExtra("mobi.dorvaza.intent.extra.PENDING_INPUT", this);
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        return PendingIntent.getBroadcast(context, requestCode, intent, 0);
    }

    public static final Creator<PendingInput> CREATOR = new PendingInputCreator();
}
