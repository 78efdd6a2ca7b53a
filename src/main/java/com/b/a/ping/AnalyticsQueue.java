/*
 * Writes each unsent crash report as its own JSON file under the app's files directory. On flush
 * it posts them in file-name order through AnalyticsEvent.post. add and the flush thread lock the
 * same instance, so a report is never written while the directory is being sent.
 */
package com.b.a.ping;

import android.content.Context;

import com.obnotix.report.ReportConfig;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Crash reports that could not be sent, one JSON file each, kept until a flush sends them.
 */
public class AnalyticsQueue {
	private static AnalyticsQueue instance;
	private final File directory;

	private AnalyticsQueue(Context context) {
		directory = new File(context.getFilesDir(), "crash_reports");
	}

	public static synchronized AnalyticsQueue getInstance(Context context) {
		if (instance == null) {
			instance = new AnalyticsQueue(context);
		}
		return instance;
	}

	synchronized void add(String report) {
		try {
			// File names are the current time in milliseconds, and commons-io creates the missing
			// directory on the first write.
			FileUtils.writeStringToFile(new File(directory, System.currentTimeMillis() + ".json"), report, "UTF-8");
		} catch (IOException e) {
			android.util.Log.e(ReportConfig.tag, "Could not keep the crash report", e);
		}
	}

	/**
	 * Sends the kept reports in the background, oldest first, deleting each once sent; stops at
	 * the first that fails.
	 */
	public void flush() {
		new Thread() {
			@Override
			public void run() {
				synchronized (AnalyticsQueue.this) {
					File[] reports = directory.listFiles();
					// listFiles returns null when the directory does not exist yet, which means
					// nothing was ever kept.
					if (reports == null) {
						return;
					}
					// Sorting by path puts names of equal length in time order.
					Arrays.sort(reports);
					try {
						for (File report : reports) {
							AnalyticsEvent.post(ReportConfig.crashUrl, FileUtils.readFileToString(report, "UTF-8"));
							report.delete();
						}
					} catch (IOException e) {
						android.util.Log.w(ReportConfig.tag, "Could not send kept crash reports: " + e);
					}
				}
			}
		}.start();
	}
}
