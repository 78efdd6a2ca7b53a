/*
 * Converts a URI to its string form, passing null through.
 */
package mobi.dorvaza.util;

import android.net.Uri;

public class UriUtils {
    public static String toStringOrNull(Uri uri) {
        return uri == null ? null : uri.toString();
    }
}
