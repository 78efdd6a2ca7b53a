/*
 * Holds one crash's facts in plain fields that the crash handler fills through the setters. submit
 * turns them into JSON with Gson and posts it off the calling thread. The server's reply goes to
 * CrashReporter.showNotification. On an I/O failure the same JSON is handed to AnalyticsQueue,
 * whose flush later posts it to the same crash URL. The fields are read only by Gson.
 */
package com.b.a.ping;

import android.content.Context;

import com.google.gson.Gson;
import com.obnotix.report.CrashReporter;
import com.obnotix.report.ReportConfig;

import java.io.IOException;
import java.util.HashMap;

/**
 * One crash: the stack trace, the app, device and network facts, the log tail and the app's
 * custom data. Sent as JSON to the crash URL.
 */
public class CrashReport {
	/**
	 * Gson writes each field under its own name and leaves null fields out by default, so renaming
	 * one changes the JSON the server sees.
	 */
	private int count;
	private String osVersion;
	private String packageName;
	private String appVersionCode;
	private String appVersion;
	private String log;
	private String occurredAt;
	private HashMap<String, String> customData;
	private String locationInfo;
	private String networkInfo;
	private String connectionInfo;
	private String runningTime;
	private String phoneModel;
	private String phoneBrand;
	private String systemInfo;
	private String displayInfo;
	private String stackTrace;

	public void setCount(int count) {
		this.count = count;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setAppVersionCode(String appVersionCode) {
		this.appVersionCode = appVersionCode;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public void setOccurredAt(String occurredAt) {
		this.occurredAt = occurredAt;
	}

	/**
	 * The map is written as a nested JSON object of string pairs.
	 */
	public void setCustomData(HashMap<String, String> customData) {
		this.customData = customData;
	}

	public void setLocationInfo(String locationInfo) {
		this.locationInfo = locationInfo;
	}

	public void setNetworkInfo(String networkInfo) {
		this.networkInfo = networkInfo;
	}

	public void setConnectionInfo(String connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public void setRunningTime(String runningTime) {
		this.runningTime = runningTime;
	}

	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}

	public void setPhoneBrand(String phoneBrand) {
		this.phoneBrand = phoneBrand;
	}

	public void setSystemInfo(String systemInfo) {
		this.systemInfo = systemInfo;
	}

	public void setDisplayInfo(String displayInfo) {
		this.displayInfo = displayInfo;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	/**
	 * Sends the report on its own thread and returns at once; the crash handler waits before the
	 * process ends. A reply may carry a fix notification, which is shown. A report that could not
	 * be sent is kept in the AnalyticsQueue for the next start.
	 */
	public static void submit(final Context context, final CrashReport report) {
		// The JSON is built before the thread starts, so changes made to the report after submit
		// returns reach neither what is sent nor what is kept.
		final String json = new Gson().toJson(report);
		new Thread() {
			@Override
			public void run() {
				try {
					CrashReporter.showNotification(AnalyticsEvent.post(ReportConfig.crashUrl, json));
				} catch (IOException e) {
					// Only an IOException, such as a non-200 answer from post, leads to keeping
					// the JSON, and the context is used only on this path.
					AnalyticsQueue.getInstance(context).add(json);
				}
			}
		}.start();
	}
}
