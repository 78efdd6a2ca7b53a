/*
 * Background thread that removes queued records from the front, oldest first, dispatching each
 * until the queue reports empty.
 */
package com.inmobi.analytics.db;

class QueueDrainer extends Thread {
    final AnalyticsEventsQueue queue;
    QueueDrainer(AnalyticsEventsQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        while (!queue.isEmpty()) {
            AnalyticsFunctions af = queue.remove(0);
            queue.dispatchFunction(af);
        }
    }
}
