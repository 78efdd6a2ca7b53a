/*
 * Runs as the single background thread fed by AnalyticsDatabaseManager. It blocks until rows
 * exist, uploads one batch, and on success deletes exactly that batch. A successful batch loops
 * straight into the next, so a backlog drains without pause. Any failure, including an interrupt
 * or an exception, leaves the rows stored and waits before retrying.
 */
package com.inmobi.analytics.net;

import android.os.SystemClock;
import android.text.TextUtils;

import com.inmobi.analytics.db.AnalyticsDatabaseManager;
import com.inmobi.analytics.util.AnalyticsPingQueue;
import com.inmobi.analytics.util.AnalyticsUtils;
import com.inmobi.analytics.util.SessionInfo;
import com.inmobi.commons.internal.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The one uploader thread: it waits for stored events and posts them to the event URL in batches,
 * oldest first, as a JSON array in the form field "events" beside the stored "app_id". Events leave the store only once the
 * server has answered 200; after a failure it tries again a minute later.
 */
public class AnalyticsNetworkManager extends Thread {

	private static final int BATCH_SIZE = 50;
	private static final long RETRY_DELAY = 60000;

	/**
	 * Starts the uploader unless the start handle says it is running.
	 */
	public static synchronized void startInstance() {
		// The class lock together with the flag keeps a second caller from starting another
		// thread, and nothing here sets the flag back.
		if (!AnalyticsUtils.getStartHandle()) {
			AnalyticsUtils.setStartHandle(true);
			new AnalyticsNetworkManager().start();
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				AnalyticsDatabaseManager db = AnalyticsDatabaseManager.getInstance();
				List<String> events = new ArrayList<String>();
				long lastId = db.waitForEvents(events, BATCH_SIZE);
				// Stored rows are already JSON objects, so joining them with commas inside
				// brackets yields the array. For example, 120 waiting rows go out as batches of
				// 50, 50 and 20.
				if (upload("[" + TextUtils.join(",", events) + "]")) {
					db.deleteEvents(lastId);
					continue;
				}
			} catch (Exception e) {
				Log.debug("InMobiAnalyticsSDK_3.8.1", "Error uploading events", e);
			}
			SystemClock.sleep(RETRY_DELAY);
		}
	}

	private boolean upload(String events) throws Exception {
		AnalyticsNetworkCommon common = new AnalyticsNetworkCommon();
		HttpURLConnection connection = common.setupConnection(AnalyticsPingQueue.getInstance().getEventUrl());
		try {
			common.postData(connection, "app_id=" + SessionInfo.getAppId(AnalyticsUtils.getContext())
					+ "&events=" + AnalyticsNetworkCommon.getURLEncoded(events));
			Log.debug("InMobiAnalyticsSDK_3.8.1", "Event upload status: " + connection.getResponseCode());
			// Any other status, 201 included, counts as failure, and the batch is sent again after
			// the delay.
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} finally {
			connection.disconnect();
		}
	}
}
