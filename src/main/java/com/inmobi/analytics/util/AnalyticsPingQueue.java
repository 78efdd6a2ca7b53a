package com.inmobi.analytics.util;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared ping URL queue; draining stays true from starting a PingWorker until a check finds the
 * queue empty.
 */
public class AnalyticsPingQueue extends Vector<String> {
	private static AnalyticsPingQueue instance;
	private static final long serialVersionUID = -3597193333384505319L;
	private AtomicBoolean draining=new AtomicBoolean(false);
	private String eventUrl="http://localhost:18080/storm/v1/event";
    private String actionUrl="http://localhost:18080/magneto/v1/action.xml";
	
	public static synchronized AnalyticsPingQueue getInstance() {
		if(instance == null) {
			instance = new AnalyticsPingQueue();
		}
		return instance;
	}
	
	/**
	 * Shares the lock with isEmpty, so the flag cannot be cleared between this add and the check.
	 */
	public synchronized void processPing(String url) {
		add(url);
		// If a worker is already draining, it will reach this URL too.
		if(!draining.get()){
			draining.set(true);
	        new PingWorker(this).start();
		}
	}
	
	// An empty queue also marks the worker as finished, so the next ping starts a new one.
	@Override
	public synchronized boolean isEmpty() {
		boolean isEmpty = super.isEmpty();
		if(isEmpty) {
			draining.set(false);
		}
		return isEmpty;
	}
	
	/**
     * This method is to return eventUrl
     * @return the event URL
     */
	public String getEventUrl(){
        return eventUrl;
    }
    
    /**
     * This method is to return actionUrl
     * @return the action URL
     */
    public String getActionUrl(){
        return actionUrl;
    }
    
    /**
     * This method is to set eventUrl
     * @param url the event URL
     */
	private void setEventUrl(String url){
		eventUrl = url;
	}
	
	/**
     * This method is to set actionUrl
     * @param url the action URL
     */
	private void setActionUrl(String url){
		actionUrl = url;
	}
	
}
