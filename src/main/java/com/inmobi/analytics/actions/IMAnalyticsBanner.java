/*
 * A RelativeLayout that asks the network for an action by app id and action id, and shows an
 * IMAdView when the action's type is "ad". actionState rejects a new load while one is in flight.
 * Listener events are posted to the UI thread as ListenerNotifier runnables, which reschedule the
 * refresh after loaded or failed events. Refresh is a message with code 500 on mHandler, sent
 * after refreshInterval seconds. It is re-queued when the interval is set, when the view attaches
 * to a window, or after a load result.
 */
package com.inmobi.analytics.actions;

import android.app.Activity;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.inmobi.analytics.container.IMAnalyticsActionPrivate;
import com.inmobi.analytics.net.AnalyticsNetwork;
import com.inmobi.analytics.net.AnalyticsNetworkCommon.HttpRequestCallback;
import com.inmobi.analytics.util.AnalyticsUtils;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.inmobi.commons.InMobi;
import com.inmobi.commons.internal.InternalSDKUtil;
import com.inmobi.commons.internal.Log;

import java.util.HashMap;
import java.util.Map;

public class IMAnalyticsBanner extends RelativeLayout{
	
	/**
	 * Disables refresh; any other interval passed to setRefreshInterval must be at least 20
	 * seconds.
	 */
	public static final int REFRESH_OFF= -1;
		
	/**
	 * May be null, in which case performCallbackNotification posts nothing.
	 */
	IMAnalyticsBannerListener listener;
	private long actionId;
	protected IMAnalyticsAction.IMActionState actionState= IMAnalyticsAction.IMActionState.INIT;
	protected Activity mActivity;
	protected String mAppId;
	/** Status Handler **/
	protected Handler mHandler= new Handler(new BannerHandlerCallback(this));
	/**
	 * Seconds; the default 60 becomes a 60000 ms message delay.
	 */
	int refreshInterval= 60;
	
	/* Private Session Variables */
	protected IMAnalyticsActionPrivate newAction;
	
	private HttpRequestCallback requestCallback = new BannerRequestCallback(this);
	private IMAdView adView;
	private IMAdRequest adRequest;
	private Map<String, String> requestParams = new HashMap<String, String>();
	private IMAdListener adListener =  new BannerAdListener(this);
	
	/**
	 * Event codes switched on in ListenerNotifier.run.
	 */
	protected static final int LISTENER_EVENT_ACTION_LOADED= 100;
	protected static final int LISTENER_EVENT_ACTION_FAILED= 101;
	protected static final int LISTENER_EVENT_ACTION_SHOW= 102;
	protected static final int LISTENER_EVENT_ACTION_DISMISS= 103;
	protected static final int LISTENER_EVENT_ACTION_LEAVE= 104;

	public IMAnalyticsBanner(Activity activity, String appId, long actionId)
	{
		super(activity);

		/* Check for null conditions */
		if (activity == null) {
			throw new NullPointerException("activity cannot be null");
		}

		if (appId == null) {
			throw new NullPointerException("appid cannot be null");
		}

		this.mActivity = activity;
		this.mAppId = appId;
		this.actionId= actionId;
		
		// A fixed parameter carried by every ad request that loadA builds.
		requestParams.put("tp","c_imltvp");
		/** Capture the User Agent String for the session at the start. */
		AnalyticsUtils.WEBVIEW_USERAGENT = InternalSDKUtil.getUserAgent(activity.getApplicationContext());
		
	}
	
	/** Public APIs **/
	public void loadAction()
	{		
		Log.debug("InMobiAnalyticsSDK_3.8.1", " ");
		android.util.Log.e("InMobiAnalyticsSDK_3.8.1", ">>>> Start loading Actions <<<<");
		
		// A second call during a load leaves the state as it is and only reports
		// ACTION_DOWNLOAD_IN_PROGRESS.
		if (actionState == IMAnalyticsAction.IMActionState.LOADING) {
			
			android.util.Log.v("InMobiAnalyticsSDK_3.8.1", "Action download in progress");
			performCallbackNotification(LISTENER_EVENT_ACTION_FAILED, IMAnalyticsAction.IMErrorCode.ACTION_DOWNLOAD_IN_PROGRESS, null);
			
		} else {
						
			// Set before the request is issued, so a call made while the request is in flight
			// takes the rejection branch above.
			actionState= IMAnalyticsAction.IMActionState.LOADING;
			/** First remove any queued Refresh messages **/
			mHandler.removeMessages(500);
			/** Request the action to be Loaded **/
			new AnalyticsNetwork(mActivity).requestAction(requestCallback, mAppId, Long.toString(actionId), null);
		}		
	
	}
	
	
	/**
	 * Posting to runOnUiThread makes listener methods run on the UI thread. Without a listener
	 * nothing is posted, so the refresh that ListenerNotifier schedules after loaded or failed
	 * events does not happen either.
	 */
	protected void performCallbackNotification(int eventType, IMAnalyticsAction.IMErrorCode errorCode, String errorMessage) 
	{

		if (listener != null) {
			mActivity.runOnUiThread(new ListenerNotifier(this, eventType, errorCode));
		}
	}
	
	public void setIMAnalyticsBannerListener(IMAnalyticsBannerListener listener)
	{
		this.listener= listener;
	}
	
	public void setRefreshInterval(int intervalInSeconds)
	{
		// This is checked first because -1 is below 20 and would otherwise throw.
		if (intervalInSeconds == REFRESH_OFF) {
			
			refreshInterval= REFRESH_OFF;
			mHandler.removeMessages(500);
			
		} else if (intervalInSeconds < 20) {
			
			throw new IllegalArgumentException("Refresh Interval cannot be less than 20 seconds.");
			
		} else if (intervalInSeconds >= 20) {
			
			// Example: 30 seconds replaces any queued refresh with one delayed by 30000 ms.
			refreshInterval= intervalInSeconds;
			//if scheduled for refresh cancel it 
			mHandler.removeMessages(500);
			//schedule for the next refresh with new interval
			mHandler.sendEmptyMessageDelayed(500, refreshInterval * 1000);
		}
	}
	
	/**
	 * Called from ListenerNotifier after loaded and failed events, so at most one refresh message
	 * is queued at a time.
	 */
	final void scheduleRefresh() {
		/**
		 * Remove any previously queued refresh messages and enqueue a new one
		 * if there is a refresh interval
		 */
		if (mHandler.hasMessages(500)) {
			mHandler.removeMessages(500);
		}
		if (refreshInterval != REFRESH_OFF) {
			mHandler.sendEmptyMessageDelayed(500, refreshInterval * 1000);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		// Re-applies the current interval so a refresh is queued on attach; with REFRESH_OFF it
		// only clears queued messages.
		setRefreshInterval(refreshInterval);
		super.onAttachedToWindow();
	}
	

	
	/**
	 * The ad view and its request are built on the first "ad" action only; later calls reuse them
	 * and just load a new ad.
	 */
	protected void loadA(IMAnalyticsActionPrivate newAction) {
		// Only actions of type "ad" are shown; any other action fails the load as NO_FILL.
		if (newAction != null && newAction.getActionType().equals("ad")) {
			if (adView == null) {
				String networkId = newAction.getNetworkId();
				// Falls back to the SDK-wide app id when the action has no network id.
				String publisherId = networkId == null ? InMobi
						.getAppId() : networkId;
				adView = new IMAdView(mActivity, newAction.getBannerAdUnit(),
						publisherId);
				adView.setIMAdListener(adListener);
				// Passes the same value this class uses for REFRESH_OFF, leaving refresh timing to
				// mHandler.
				adView.setRefreshInterval(-1);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				addView(adView, params);
				adRequest = new IMAdRequest();
				adRequest.setRequestParams(requestParams);

			}
			// adRequest is assigned together with adView above, so it is non-null once a view
			// exists.
			if (adRequest != null) {
				adView.loadNewAd(adRequest);
			}
		} else {
			// Resetting to INIT lets the next loadAction call through instead of being rejected as
			// in progress.
			actionState = IMAnalyticsAction.IMActionState.INIT;
			performCallbackNotification(LISTENER_EVENT_ACTION_FAILED, IMAnalyticsAction.IMErrorCode.NO_FILL, null);
		}
	}
	
	/**
	 * Carries one event to the UI thread; the listener was checked for null when the runnable was
	 * posted.
	 */
	static class ListenerNotifier implements Runnable {
		final IMAnalyticsBanner banner;
		final int eventType;
		final IMAnalyticsAction.IMErrorCode errorCode;
		
		ListenerNotifier(IMAnalyticsBanner banner, int eventType, IMAnalyticsAction.IMErrorCode errorCode) {
			this.banner = banner;
			this.eventType = eventType;
			this.errorCode = errorCode;
		}

		public void run() {
			// Unknown event codes fall through and do nothing; loaded and failed schedule the
			// refresh before calling the listener.
			switch (eventType) {
				case IMAnalyticsBanner.LISTENER_EVENT_ACTION_LOADED: {
					/* schedule refresh */
					banner.scheduleRefresh();
					banner.listener.onActionLoaded(banner);
					break;
				}
				case IMAnalyticsBanner.LISTENER_EVENT_ACTION_FAILED: {
					/* schedule refresh */
					banner.scheduleRefresh();
					banner.listener.onActionFailed(banner, errorCode);
					break;
				}
				case IMAnalyticsBanner.LISTENER_EVENT_ACTION_SHOW: {
					banner.listener.onShowActionScreen(banner);
					break;
				}
				case IMAnalyticsBanner.LISTENER_EVENT_ACTION_DISMISS: {
					banner.listener.onDismissActionScreen(banner);
					break;
				}
				case IMAnalyticsBanner.LISTENER_EVENT_ACTION_LEAVE: {
					banner.listener.onLeaveApplication(banner);
					break;
				}
			}
		}
	}
}
