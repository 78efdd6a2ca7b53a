/*
 * Sends every queued ping URL, oldest first, on a separate thread until the shared queue is empty.
 */
package com.inmobi.analytics.util;

class PingWorker extends Thread{
    
    final AnalyticsPingQueue queue;
    PingWorker(AnalyticsPingQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {        
    	while(!queue.isEmpty()) {
    		AnalyticsUtils.asyncPingInternal(queue.remove(0));
    	}
    }

}
