package com.inmobi.analytics.actions;

import com.inmobi.analytics.actions.IMAnalyticsAction.IMErrorCode;

/**
 * Listener interface for interstitial actions
 */
public interface IMAnalyticsInterstitialListener {

	/**
	 * Called when an action object fails to load.
	 */
	public abstract void onActionFailed(IMAnalyticsInterstitial interstitial,
			IMErrorCode error);

	/**
	 * Called when an action object loads an action successfully
	 * The action object will move to the "READY" state.
	 */
	public abstract void onActionLoaded(IMAnalyticsInterstitial interstitial);

	/**
	 * Called when the action is about to be shown fullscreen 
	 * The action object will move to the "ACTIVE" state.
	 */
	public abstract void onShowActionScreen(IMAnalyticsInterstitial interstitial);

	/**
	 * Callback for when the action has been dismissed entirely
	 * The action object will move to the "INIT" or "AWAITING_ACTION" state.
	 */
	public abstract void onDismissActionScreen(
			IMAnalyticsInterstitial interstitial);

	/**
	 * Called when the action makes the user leave the application.
	 */
	public abstract void onLeaveApplication(IMAnalyticsInterstitial interstitial);
	
	/**
	 * Called when a custom action is loaded. Passes the action's content block.
	 */
	public abstract void onCustomActionLoaded(IMAnalyticsInterstitial interstitial, String nativeCustomAction);
}
