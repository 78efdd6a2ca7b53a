package com.inmobi.analytics.actions;

/**
 * Abstract holder of the action-type string constants.
 */
public abstract class IMAnalyticsAction {

	/** Indicates the different types of Actions that can be triggered for an app  */
	public static final String ANNOUNCEMENT= "announcement";
	public static final String REWARD= "reward";
	public static final String VG= "vg";
}
