/*
 * Prepares a POST connection with fixed timeouts and a form content type, writes a body through
 * it, and encodes values for that form. Callers still read the response code and disconnect
 * themselves. HttpRequestCallback is only declared here.
 */
package com.inmobi.analytics.net;

import com.inmobi.analytics.util.AnalyticsUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP plumbing shared by the action request and the event upload: a form POST with the WebView
 * user agent.
 */
public class AnalyticsNetworkCommon {

	/**
	 * Status 0 carries the result, any other status an error code.
	 */
	public interface HttpRequestCallback {
		public void notifyResult(int status, Object result);
	}

	public HttpURLConnection setupConnection(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Both timeouts are 60 seconds. Opening the connection object sends nothing yet; the
		// request goes out when the body is written.
		connection.setConnectTimeout(60000);
		connection.setReadTimeout(60000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		if (AnalyticsUtils.WEBVIEW_USERAGENT != null)
			connection.setRequestProperty("User-Agent", AnalyticsUtils.WEBVIEW_USERAGENT);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		return connection;
	}

	public void postData(HttpURLConnection connection, String data) throws IOException {
		OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
		try {
			writer.write(data);
		} finally {
			// Closing the writer also closes the connection's output stream, which ends the body
			// before the response code is read.
			closeResource(writer);
		}
	}

	public void closeResource(Closeable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (IOException e) {
			}
		}
	}

	public static String getURLEncoded(String text) {
		try {
			// Form encoding turns [{"a":1}] into %5B%7B%22a%22%3A1%7D%5D and turns spaces into
			// plus signs.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
