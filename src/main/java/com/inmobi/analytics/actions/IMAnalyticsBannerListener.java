package com.inmobi.analytics.actions;

/**
 * Called on the activity's UI thread. Loaded and failed arrive after the next refresh has been
 * scheduled.
 */
public interface IMAnalyticsBannerListener {

    /**
     * Signals that the banner has failed to load.
     * It also gives the error code.
     */
    public void onActionFailed(IMAnalyticsBanner banner, IMAnalyticsAction.IMErrorCode errorCode);

    /**
     * Signals that the banner has loaded successfully.
     */
    public void onActionLoaded(IMAnalyticsBanner banner);

    /**
     * Called when a banner view has been dismissed and control has been returned to the application.
     */
    public void onDismissActionScreen(IMAnalyticsBanner banner);

    /**
     * Signals that the user has left the application.
     */
    public void onLeaveApplication(IMAnalyticsBanner banner);

    /**
     * Called when an action screen is shown
     */
    public void onShowActionScreen(IMAnalyticsBanner banner);
}
