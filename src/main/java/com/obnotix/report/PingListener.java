/*
 * One callback, onDone, marks the end of a ping task for whoever started it.
 */
package com.obnotix.report;

/**
 * Told when a ping task has finished, whether or not the ping was sent.
 */
public interface PingListener {
    void onDone();
}
