package com.inmobi.analytics.actions;

/** 
 * Represents the error codes 
 */
public enum IMAnalyticsAction$IMErrorCode {
	/**
	 * ACTION_DOWNLOAD_IN_PROGRESS is reported when loadAction is called while a load is still
	 * pending.
	 */
	INVALID_REQUEST, 
	ACTION_DOWNLOAD_IN_PROGRESS, 
	ACTION_CLICK_IN_PROGRESS, 
	NETWORK_ERROR, 
	INTERNAL_ERROR, 
	NO_FILL
}
