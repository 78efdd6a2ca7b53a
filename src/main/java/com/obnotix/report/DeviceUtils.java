/*
 * Static helpers read device state through Android system services and return it as short strings
 * for crash reports. They also supply a client id that is kept across runs in the reporter's own
 * preferences file. None of them hold state, and getClientId is the only one that writes anything.
 */
package com.obnotix.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.UUID;

/**
 * Device facts for crash reports and the client id for pings.
 */
public class DeviceUtils {

    /** The last known position as "latitude,longitude", or null without one or without permission. */
    public static String getLocationInfo(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            // The passive provider only hands back a fix that something else already obtained, so
            // this asks for no new fix. The coordinates are joined with a comma using Java's
            // default double text, without rounding.
            return location == null ? null : location.getLatitude() + "," + location.getLongitude();
        } catch (SecurityException e) {
            return null;
        }
    }

    /** The mobile network operator's name. */
    public static String getNetworkInfo(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    /** The active connection's type, such as WIFI or MOBILE, or "none". */
    public static String getConnectionInfo(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info == null ? "none" : info.getTypeName();
    }

    /** Screen size in pixels and density, as "480x800 240dpi". */
    public static String getDisplayInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels + " " + metrics.densityDpi + "dpi";
    }

    /** A random id made on first use and kept in the reporter's preferences. */
    public static String getClientId(Context context) {
        // The preferences file is named by ReportConfig.tag, so the id lasts as long as the app's
        // data. After the data is cleared, the next call makes a new id.
        SharedPreferences prefs = context.getSharedPreferences(ReportConfig.tag, Context.MODE_PRIVATE);
        String clientId = prefs.getString("clientId", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned and later
            // calls read the same value.
            prefs.edit().putString("clientId", clientId).commit();
        }
        return clientId;
    }

    /** The system build's fingerprint. */
    public static String getSystemInfo() {
        return Build.FINGERPRINT;
    }
}
