/*
 * Sends the queued analytics pings in order on a background thread. It stops at the first send
 * that fails. The shared pending list is then replaced with a capped slice that starts at the
 * failed ping, and that slice is handed to the queue to be saved.
 */
package com.b.a.ping;

import android.os.AsyncTask;
import android.util.Log;

import com.obnotix.report.CrashReporter;
import com.obnotix.report.ReportConfig;

import java.util.ArrayList;

class PendingPingsFlushTask extends AsyncTask<Object, Object, Object> {
	final ArrayList pendingPings;
	final Analytics queue;

	PendingPingsFlushTask(final Analytics queue,
			final ArrayList pendingPings) {
		this.queue = queue;
		this.pendingPings = pendingPings;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(final Object result) {
		super.onPostExecute(result);
	}

	@Override
	protected Object doInBackground(final Object... params) {

		// The loop reads this snapshot because the failure path clears pendingPings and refills it
		// from the snapshot.
		final ArrayList pendingFlushPings = new ArrayList();
		pendingFlushPings.addAll(pendingPings);

		queue.prepare();

		int index = 0;
		while (index < pendingFlushPings.size()) {
			final AnalyticsEvent curPing = (AnalyticsEvent) pendingFlushPings
					.get(index);
			final boolean success = AnalyticsEvent.send(queue.context,
					curPing);
			// Pings are sent strictly in order; a failure ends the run, so pings before the failed
			// index are not kept.
			if (success) {
				++index;
			} else {
				// Keeps at most 4 of the unsent pings. Example: 7 pings failing at index 2 keep
				// entries 2 to 5.
				int maxListSize = pendingFlushPings.size();
				if (maxListSize > 4) {
					// This reduces any size above 4 to exactly 4; smaller lists keep their own
					// size.
					maxListSize -= maxListSize - 4;
				}
				if (CrashReporter.debug) {
					Log.d(ReportConfig.tag, "Could not send ping, saving the rest: "
							+ String.valueOf(maxListSize) + " items");
				}
				pendingPings.clear();
				pendingPings.addAll(pendingFlushPings.subList(index,
						Math.min(pendingFlushPings.size(), index + maxListSize)));
				// pendingPings is the list passed in by the caller, so the caller sees the trimmed
				// contents that are saved here.
				queue.savePendingPings(pendingPings);
				return null;
			}
		}
		return null;
	}
}
