/*
 * Builds a usage event from the app and device facts held in ReportConfig, turns it into JSON with
 * Gson and posts it to the ping URL. The same post helper also carries crash reports for the other
 * classes in this package. send logs any I/O failure and turns it into false, while post leaves
 * failures to its caller as IOException. Events are serializable so that the pending list can keep
 * them in a file.
 */
package com.b.a.ping;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.obnotix.report.ReportConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * One usage ping: "_ping" when a session starts, "_gnip" when it ends. Sent as JSON to the ping
 * URL; kept serialized while pending.
 */
public class AnalyticsEvent implements Serializable {
	/**
	 * A fixed serial number keeps pending pings written by one build readable by the next, as long
	 * as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String tag;
	private String libraryVersion;
	private String appVersion;
	private String appVersionCode;
	private String locale;
	private String osVersion;
	private String phoneModel;
	private String phoneBrand;
	private long timestamp;

	/**
	 * An event of this app and device as ReportConfig describes them, stamped now.
	 */
	public static AnalyticsEvent describing(String tag) {
		AnalyticsEvent event = new AnalyticsEvent();
		event.setTag(tag);
		event.setLibraryVersion("3.0.4");
		event.setAppVersion(ReportConfig.appVersion);
		event.setAppVersionCode(ReportConfig.appVersionCode);
		// This is the language's display name in the default locale, such as English, not a locale
		// code.
		event.setLocale(Locale.getDefault().getDisplayLanguage());
		event.setOsVersion(ReportConfig.osVersion);
		event.setPhoneModel(ReportConfig.phoneModel);
		event.setPhoneBrand(ReportConfig.phoneBrand);
		event.setTimestamp(System.currentTimeMillis());
		return event;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setLibraryVersion(String libraryVersion) {
		this.libraryVersion = libraryVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setAppVersionCode(String appVersionCode) {
		this.appVersionCode = appVersionCode;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}

	public void setPhoneBrand(String phoneBrand) {
		this.phoneBrand = phoneBrand;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** True when the server took the ping. */
	public static boolean send(Context context, AnalyticsEvent event) {
		try {
			// Gson writes the private fields under their own names, so renaming a field changes
			// the JSON the server receives.
			post(ReportConfig.analyticsUrl, new Gson().toJson(event));
			return true;
		} catch (IOException e) {
			Log.w(ReportConfig.tag, "Could not send ping: " + e);
			return false;
		}
	}

	/**
	 * Posts JSON with the API key and returns the reply; any status but 200 throws.
	 */
	static String post(String url, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Enabling output makes the connection send a POST with the JSON as its body.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("X-Api-Key", ReportConfig.apiKey);
			OutputStream out = connection.getOutputStream();
			IOUtils.write(json, out, "UTF-8");
			out.close();
			// Only exactly 200 counts. A 201 or a 500, for example, throws here, and send then
			// returns false.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Server answered " + connection.getResponseCode());
			}
			return IOUtils.toString(connection.getInputStream(), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
