/*
 * Parses licence uris made of the licence scheme, a status, and an optional date after the first
 * colon, and rejects any other scheme with IllegalArgumentException. The status is the text before
 * that colon. The expiry is the parsed date in epoch milliseconds, or no expiry when there is no
 * date.
 */
package mobi.dorvaza.monetization;

import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Helper for parsing license Uri string
 */
public final class LicenseUri {

    /**
     * SimpleDateFormat is not thread-safe, so every parse holds its lock.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    static String getStatus(Uri uri) {
        if (!uri.getScheme().equals("mobi.dorvaza.license")) {
            throw new IllegalArgumentException("Unknown scheme " + uri.getScheme());
        }
        String status = uri.getSchemeSpecificPart();
        if (status.contains(":")) {
            // For a part such as STATUS:DATE this keeps STATUS; without a colon the whole part is
            // the status.
            status = status.substring(0, status.indexOf((int) ':'));
        }
        return status;
    }

    static long getExpiry(Uri uri) {
        if (!uri.getScheme().equals("mobi.dorvaza.license")) {
            throw new IllegalArgumentException("Unknown scheme " + uri.getScheme());
        }
        String status = uri.getSchemeSpecificPart();
        if (!status.contains(":")) {
            // With no date part, the licence never expires.
            return Long.MAX_VALUE;
        } else {
            try {
                synchronized (DATE_FORMAT) {
                    String dateStr = status.substring(status.indexOf((int) ':') + 1);
                    return DATE_FORMAT.parse(dateStr).getTime();
                }
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
