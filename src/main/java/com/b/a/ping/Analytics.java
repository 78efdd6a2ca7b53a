/*
 * Keeps usage events in one process-wide list and rewrites that list to a private file after every
 * add, so pending pings survive a restart. The list is read back once, when the single instance is
 * built. A session-start ping skips the list and goes out at once through its own task. flush
 * hands this instance and the live list to a background task, and prepare empties both the list
 * and the file. add, prepare and savePendingPings all lock the same instance.
 */
package com.b.a.ping;

import android.content.Context;
import android.util.Log;

import com.obnotix.report.ReportConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Usage pings. The session-start ping is sent at once; other events wait with the pending pings,
 * which are kept in a file until a flush has sent them.
 */
public class Analytics {
	private static Analytics instance;
	final Context context;
	private final File pendingFile;
	private final ArrayList pendingPings;

	private Analytics(Context context) {
		this.context = context;
		pendingFile = new File(context.getFilesDir(), "pending_pings");
		pendingPings = loadPendingPings();
	}

	public static synchronized Analytics getInstance(Context context) {
		if (instance == null) {
			// The application context is kept instead of the caller's, so the singleton keeps no
			// activity alive.
			instance = new Analytics(context.getApplicationContext());
		}
		return instance;
	}

	public static void sendPing(Context context) {
		new SinglePingTask(new NoOpPingListener(), context, AnalyticsEvent.describing("_ping")).execute();
	}

	public synchronized void add(AnalyticsEvent event) {
		pendingPings.add(event);
		// The whole list is rewritten on each add, so after each successful write the file matches
		// the list.
		savePendingPings(pendingPings);
	}

	/** Sends the pending pings in order, in the background. */
	public void flush() {
		new PendingPingsFlushTask(this, pendingPings).execute();
	}

	/** The flush task has its copy: the pending pings start over empty. */
	synchronized void prepare() {
		pendingPings.clear();
		pendingFile.delete();
	}

	synchronized void savePendingPings(ArrayList pings) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(pendingFile));
			out.writeObject(pings);
			out.close();
		} catch (Exception e) {
			Log.e(ReportConfig.tag, "Could not keep the pending pings", e);
		}
	}

	private ArrayList loadPendingPings() {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(pendingFile));
			try {
				return (ArrayList) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure falls through to an empty list, whether the file is missing on first run
			// or no longer deserializes.
			return new ArrayList();
		}
	}
}
