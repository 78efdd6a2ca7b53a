/*
 * Static facade for crash and analytics reporting. initWithApiKey validates the key and fills
 * ReportConfig with build and package details. It then chains a CrashHandler in front of the
 * current default handler, connects, pings, flushes the analytics queues and starts a session.
 * startSession records the start time and pings at most once per ten seconds, using a timestamp
 * kept in private SharedPreferences named after ReportConfig.tag. CrashHandler reads appContext
 * and the custom data map, so both must be set before a crash.
 */
package com.obnotix.report;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.b.a.ping.Analytics;
import com.b.a.ping.AnalyticsEvent;
import com.b.a.ping.AnalyticsQueue;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Static entry point: stores configuration in ReportConfig, chains the crash handler and throttles
 * pings.
 */
public class CrashReporter {
    /**
     * Shared, mutable key-value pairs that are passed to every crash report through getCustomData.
     */
    private static HashMap<String, String> customData;
    private static boolean initialized = false;

    /**
     * True between startSession and sendAnalytics. While it is set, later startSession calls only
     * reset the context and recheck the handler.
     */
    private static boolean sessionStarted = false;
    private static BoundAsyncTask<Connection, Object, Object, Object> connectTask;
    protected static Context appContext = null;
    public static boolean debug = false;

    /**
     * These overrides replace the payload's notification text only when they are longer than one
     * character, so the empty defaults leave the payload text in use.
     */
    private static String tickerOverride = "";
    private static String titleOverride = "";
    private static String textOverride = "";

    protected static int errorCount = 0;

    static {
        customData = new HashMap<String, String>();
    }

    /**
     * Returns the live map, not a copy, so entries that callers add show up in later crash
     * reports. The map is recreated lazily if it is ever null.
     */
    public static HashMap<String, String> getCustomData() {
        if (customData == null) {
            customData = new HashMap<String, String>();
        }

        return customData;
    }

    public static void startSession(Context context) {
        appContext = context;
        // Runs on every call, even while a session is active, so a default handler installed by
        // other code in the meantime gets wrapped again.
        installExceptionHandler();
        if (!sessionStarted) {
            ReportConfig.startTime = System.currentTimeMillis();
            sessionStarted = true;
            SharedPreferences prefs = context.getSharedPreferences(ReportConfig.tag,
                    Context.MODE_PRIVATE);

            Long lastping = prefs.getLong("lastping", 0);

            // Example: with the last ping at 1,000,000 ms, a call at 1,005,000 sends nothing. At
            // 1,010,001 the ten-second window has passed, so the timestamp is updated and a ping
            // is sent.
            if (lastping == 0
                    || System.currentTimeMillis() > lastping + (10 * 1000)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("lastping", System.currentTimeMillis()).commit();
                Analytics.sendPing(context);
            }
        }
    }

    private static void initWithConfig(Context context, Connection connection, String apiKey) {
        // A null key, or one outside 8 to 14 characters, is rejected before any state changes.
        if (apiKey == null || apiKey.length() < 8 || apiKey.length() > 14) {
            throw new IllegalArgumentException(
                    "Your BugSense API Key is invalid!");
        }
        ReportConfig.apiKey = apiKey;
        // The contains check stops a repeated init from appending the key and client id to the URL
        // a second time.
        if (!ReportConfig.analyticsUrl.contains(apiKey)) {
            ReportConfig.analyticsUrl += ReportConfig.apiKey + "/" + DeviceUtils.getClientId(context);
        }

        if (debug) {
            Log.d(ReportConfig.tag, "Crash     URL set to: " + ReportConfig.crashUrl);
            Log.d(ReportConfig.tag, "Analytics URL set to: " + ReportConfig.analyticsUrl);
        }

        appContext = context;

        // setConnection throws when replacing one non-null connection with another, so a pending
        // task is detached first and then given the new connection.
        if (initialized && connectTask != null && !connectTask.isResultDelivered()) {
                connectTask.setConnection(null);
                connectTask.setConnection(connection);
        }

        initialized = true;
        Log.i(ReportConfig.tag,"Registering default exceptions handler");

        // Get information about the Package
        PackageManager pm = context.getPackageManager();

        ReportConfig.filesPath = context.getFilesDir().getAbsolutePath();
        ReportConfig.phoneModel = Build.MODEL;
        ReportConfig.osVersion = Build.VERSION.RELEASE;
        ReportConfig.systemInfo = DeviceUtils.getSystemInfo();

        try {
            // Version
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            ReportConfig.appVersion = pi.versionName;
            // Version code as string
            ReportConfig.appVersionCode = String.valueOf(pi.versionCode);
            ReportConfig.appPackage = pi.packageName;

        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the version and package fields in ReportConfig keep
            // whatever values they held before.
            Log.e(ReportConfig.tag,
                    "Error collecting information about the package!");
            if (debug) {
                e.printStackTrace();
            }
        }

        installExceptionHandler();

        connection.connect();
        Analytics.sendPing(context);
        // Recording lastping right after this ping means the startSession call below will not send
        // a second ping within ten seconds.
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences(ReportConfig.tag, Context.MODE_PRIVATE).edit();
        editor.putLong("lastping", System.currentTimeMillis()).commit();
        flush(context);
        startSession(context);
    }

    public static void initWithApiKey(Context context, String apiKey) {
        initWithConfig(context, new DefaultConnection(),apiKey);
    }


    public static void showNotification(String notificationJSON) {
        if (debug) {
            Log.i(ReportConfig.tag,"Show notification: "+notificationJSON);
        }
        if (notificationJSON == null || notificationJSON.length() <= 5)
            return;
        try {
            Context context = appContext;
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            JSONObject json = new JSONObject(notificationJSON);
            // The payload nests its fields as a JSON string under the key data, so that string is
            // parsed a second time.
            JSONObject data = new JSONObject(json.getString("data"));

            String tickerText = data.getString("tickerText");

            if (tickerOverride != null && tickerOverride.length() > 1)
                tickerText = tickerOverride;

            long when = System.currentTimeMillis();

            Resources resourcesApp = appContext.getResources();

            int iconDrawable = resourcesApp.getIdentifier("ic_launcher", "drawable",
                    appContext.getPackageName());

            // getIdentifier returns 0 when no resource matches, so the name icon is tried as a
            // fallback.
            if (iconDrawable == 0) {
                iconDrawable = resourcesApp.getIdentifier("icon", "drawable",
                        appContext.getPackageName());
            }

            Notification notification = new Notification(iconDrawable, tickerText, when);

            notification.flags = Notification.FLAG_AUTO_CANCEL;

            CharSequence contentTitle = data.getString("contentTitle");

            if (titleOverride != null && titleOverride.length() > 1)
                contentTitle = titleOverride;

            CharSequence contentText = data.getString("contentText");

            if (textOverride != null && textOverride.length() > 1)
                contentText = textOverride;

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("url"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE);

            notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            // With a fixed id, each new notification replaces the previous one instead of
            // stacking.
            final int APP_ID = 1;
            notificationManager.notify(APP_ID, notification);
        } catch (Exception e) {
            // Missing keys, malformed JSON or a null appContext all end up here, where they are
            // logged rather than thrown.
            Log.e(ReportConfig.tag, "Error starting fix notification");
            if (debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the current default handler in a new CrashHandler unless that default already is one,
     * so repeated calls do not nest handlers; a null default is wrapped as well.
     */
    private static void installExceptionHandler() {
        // Hook up the exception handler
        Thread.UncaughtExceptionHandler currentHandler
                = Thread.getDefaultUncaughtExceptionHandler();

        if (currentHandler != null && debug) {
            Log.d(ReportConfig.tag, "current handler class="
                    + currentHandler.getClass().getName());
        }

        // don't register again if already registered
        if (!(currentHandler instanceof CrashHandler)) {
            // Register default exceptions handler
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashHandler(currentHandler));
        }
    }

    public static void sendAnalytics(final Context context){
        // Clearing the flag lets the next startSession restart the running-time clock and
        // reconsider sending a ping.
        sessionStarted = false;
        Analytics.getInstance(context).add(AnalyticsEvent.describing("_gnip"));
    }

    /**
     * Asks both analytics singletons to flush, Analytics first and then AnalyticsQueue.
     * initWithConfig calls it after connecting and pinging.
     */
    public static void flush(Context context) {
        Log.i(ReportConfig.tag,"Flushing...");
        Analytics.getInstance(context).flush();
        AnalyticsQueue.getInstance(context).flush();
    }
}
