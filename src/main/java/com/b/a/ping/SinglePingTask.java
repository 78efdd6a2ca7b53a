/*
 * Sends one analytics event on a background thread, then calls onDone on the bound PingListener.
 * The send's boolean result is discarded, so onDone runs whether or not delivery worked.
 */
package com.b.a.ping;

import android.content.Context;

import com.obnotix.report.BoundAsyncTask;
import com.obnotix.report.PingListener;

final class SinglePingTask extends BoundAsyncTask<PingListener, Object, Object, Object> {
	final AnalyticsEvent event;
	final Context context;

	SinglePingTask(final PingListener listener, final Context context,
			final AnalyticsEvent event) {
		super(listener);
		this.context = context;
		this.event = event;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void deliverResult(final Object result) {
		connection.onDone();
	}

	@Override
	protected Object doInBackground(final Object... params) {
		// Ignoring the success flag means a failed single send is not retried or queued here.
		AnalyticsEvent.send(context, event);
		return null;
	}
}
