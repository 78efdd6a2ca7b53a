/*
 * Listener whose onDone callback does nothing, for callers needing a PingListener.
 */
package com.b.a.ping;

import com.obnotix.report.PingListener;

final class NoOpPingListener implements PingListener {
	public void onDone() {
	}
}
