/*
 * Formats a distance in meters, or the distance between a location and a point, as text built from
 * the app's string resources. The resource values are cached in statics and reloaded when the
 * package name changes; the straight-line distance comes from Location.distanceBetween.
 */
package mobi.dorvaza.util;

import android.content.Context;
import android.location.Location;

import mobi.dorvaza.ru.R;

public class DistanceFormatter {
    private static String cachedPackage;
    private static int farMultiplier;
    private static String meterFormat;
    private static String kmFormat;
    private static String unknownText;
    /**
     * One result slot, shared and reused by every distance call.
     */
    private static final float[] results = new float[1];

    /**
     * Below farMultiplier meters the meter format is used; otherwise the value divided by
     * farMultiplier goes to the km format. With a multiplier of 1000, 1500 m becomes 1.5 in the km
     * format.
     */
    public static CharSequence format(Context context, double meters) {
        loadStrings(context);
        return meters < farMultiplier ? String.format(meterFormat, meters):
                String.format(kmFormat, meters / farMultiplier);
    }

    public static CharSequence format(Context context, Location location, double latitude, double longitude) {
        loadStrings(context);
        // A null location gives the unknown text instead of a distance.
        return location == null ?
                unknownText : formatBetween(context,
                location.getLatitude(), location.getLongitude(), latitude, longitude);
    }

    public static CharSequence formatBetween(Context context, double startLatitude, double startLongitude,
                                             double endLatitude, double endLongitude) {
        return format(context, distance(startLatitude, startLongitude, endLatitude, endLongitude));
    }

    public static float distance(double startLatitude, double startLongitude,
                                 double endLatitude, double endLongitude) {
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        return results[0];
    }

    private static void loadStrings(Context context) {
        final String pkg = context.getPackageName();
        if (pkg == null || cachedPackage == null || !pkg.equals(cachedPackage)) {
            cachedPackage = pkg;
            farMultiplier = context.getResources().getInteger(R.integer.distance_far_multiplier);
            meterFormat = context.getString(R.string.distance_m_fmt);
            kmFormat = context.getString(R.string.distance_km_fmt);
            unknownText = context.getString(R.string.distance_unknown);
        }
    }
}
