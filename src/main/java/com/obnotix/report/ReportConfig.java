/*
 * Static fields shared across the reporter hold its settings and the app and device facts it
 * collects. They are read and written directly, with no accessors or locking.
 */
package com.obnotix.report;

import android.os.Build;

/**
 * The reporter's settings, and the facts about the app and device that init collects for crash
 * reports and pings. Both URLs point at the local server on this machine; init appends the API key
 * and the client id to analyticsUrl.
 */
public class ReportConfig {
    /**
     * Also names the SharedPreferences file where DeviceUtils keeps the client id.
     */
    public static final String tag = "CrashReporter";
    public static String apiKey;
    public static String analyticsUrl = "http://localhost:18080/report/ping/";
    public static String crashUrl = "http://localhost:18080/report/crash";
    public static String filesPath;

    /**
     * Fields without an initializer stay null (startTime stays 0) until assigned. phoneBrand alone
     * is filled when the class loads.
     */
    public static long startTime;
    public static String osVersion;
    public static String appPackage;
    public static String appVersionCode;
    public static String appVersion;
    public static String phoneModel;
    public static String phoneBrand = Build.MANUFACTURER;
    public static String systemInfo;

    /** Crash reports carry the tail of the log: logcatLines lines (100 if negative) of logcat -d with logcatFilter. */
    public static boolean sendLog = true;
    public static int logcatLines = -1;
    public static String logcatFilter = "";
}
