/*
 * Wraps query text in a "query:" uri and reads it back. The text is encoded into the
 * scheme-specific part on the way in and decoded on the way out, so it survives the round trip.
 */
package mobi.dorvaza.content;

import android.net.Uri;

import mobi.dorvaza.base.PendingInput;

/**
 * A query text carried as a uri, "query:&lt;text&gt;", where an intent has only its data to carry it.
 */
public final class QueryUris {
	public static final String SCHEME = "query";

	private QueryUris() {
	}

	public static Uri toUri(CharSequence text) {
		return Uri.fromParts(SCHEME, text.toString(), null);
	}

	public static String getQuery(Uri uri) {
		return uri.getSchemeSpecificPart();
	}

	/**
	 * The input's origin is the query uri itself: it names no session.
	 */
	public static PendingInput fromUri(Uri uri) {
		return new PendingInput(uri, getQuery(uri));
	}
}
