package com.inmobi.analytics.actions;

/** 
 * Represents the action state 
 */
public enum IMAnalyticsAction$IMActionState {
	/**
	 * A banner starts at INIT and is set to LOADING while a request is pending.
	 */
	INIT, READY, LOADING, ACTIVE, AWAITING_ACTION
}
