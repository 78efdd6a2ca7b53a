package com.inmobi.analytics.actions;

/**
 * Abstract holder of the action-type string constants.
 */
public abstract class IMAnalyticsAction {

	/** Indicates the different types of Actions that can be triggered for an app  */
	public static final String ANNOUNCEMENT= "announcement";
	public static final String REWARD= "reward";
	public static final String VG= "vg";

	/** 
	 * Represents the action state 
	 */
	public static enum IMActionState {
		/**
		 * A banner starts at INIT and is set to LOADING while a request is pending.
		 */
		INIT, READY, LOADING, ACTIVE, AWAITING_ACTION
	}

	/** 
	 * Represents the type of Ping 
	 */
	public static enum IMAnalyticsPingType {

		IMPRESSION,
		CLICK,
		GOAL_SUCCESS,
		GOAL_FAILURE
	}

	/** 
	 * Represents the error codes 
	 */
	public static enum IMErrorCode {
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
}
