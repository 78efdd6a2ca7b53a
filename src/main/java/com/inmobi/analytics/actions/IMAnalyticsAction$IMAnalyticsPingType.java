package com.inmobi.analytics.actions;

/** 
 * Represents the type of Ping 
 */
public enum IMAnalyticsAction$IMAnalyticsPingType {

	IMPRESSION,
	CLICK,
	GOAL_SUCCESS,
	GOAL_FAILURE
}
