/*
 * Fetches an action by id, loads it in one of three ways and reports its life cycle to a listener.
 * loadAction sets LOADING and starts a network request, and ActionRequestCallback and
 * ActionLoadRunnable bring the result to loadA on the UI thread. loadA then loads an ad
 * interstitial, hands a "custom" action's content block to the listener, or renders HTML in the
 * web view. Ad and web view events come back as messages on mHandler, where
 * InterstitialHandlerCallback moves the state through READY, ACTIVE, AWAITING_ACTION and INIT.
 * Listener calls go through performCallbackNotification, which posts them to the UI thread.
 */
package com.inmobi.analytics.actions;

import android.app.Activity;
import android.os.Handler;

import com.inmobi.analytics.actions.IMAnalyticsAction.IMActionState;
import com.inmobi.analytics.actions.IMAnalyticsAction.IMAnalyticsPingType;
import com.inmobi.analytics.actions.IMAnalyticsAction.IMErrorCode;
import com.inmobi.analytics.container.AnalyticsWebView;
import com.inmobi.analytics.container.IMAnalyticsActionPrivate;
import com.inmobi.analytics.net.AnalyticsNetwork;
import com.inmobi.analytics.net.AnalyticsNetworkCommon.HttpRequestCallback;
import com.inmobi.analytics.util.AnalyticsPingQueue;
import com.inmobi.analytics.util.AnalyticsUtils;
import com.inmobi.androidsdk.IMAdInterstitial;
import com.inmobi.androidsdk.IMAdInterstitialListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.commons.InMobi;
import com.inmobi.commons.internal.InternalSDKUtil;
import com.inmobi.commons.internal.Log;
import com.inmobi.re.container.IMWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class IMAnalyticsInterstitial {

	/**
	 * These are the handler message codes. registerPing also sends 405, which has no constant.
	 */
	protected final static int MSG_ACTION_CLOSED = 401;
	protected final static int MSG_ACTION_READY = 402;
	protected final static int MSG_ACTION_SHOW = 403;
	protected final static int MSG_ACTION_CALLBACK = 404;

	protected final static int LISTENER_EVENT_ACTION_LOADED = 100;
	protected final static int LISTENER_EVENT_ACTION_FAILED = 101;
	protected final static int LISTENER_EVENT_SHOW_ACTION_SCREEN = 102;
	protected final static int LISTENER_EVENT_DISMISS_ACTION_SCREEN = 103;
	protected final static int LISTENER_EVENT_CUSTOM_ACTION = 105;
	protected final static int LISTENER_EVENT_ACTION_LEAVE = 106;
	
	protected String mAppId;
	protected Activity mActivity;
	/**
	 * Set to null after a custom action loads or a web action finishes, so that ActionLoadRunnable
	 * builds a fresh web view. registerPing treats null as meaning there is no web action.
	 */
	protected AnalyticsWebView maWebView;
	protected IMAnalyticsActionPrivate newAction;

	/**
	 * loadAction rejects a load in LOADING, ACTIVE or AWAITING_ACTION and starts one in any other
	 * state.
	 */
	protected IMActionState actionState = IMActionState.INIT;
	IMAnalyticsInterstitialListener listener;
	Map<String, IMAnalyticsCallback> callbacks = new HashMap<String, IMAnalyticsCallback>();
	/**
	 * Set once an accepted response has been delivered. After that, a dismissal moves to
	 * AWAITING_ACTION instead of INIT, and registerPing may send a goal ping. Cleared by a new ad
	 * or web load and after that ping.
	 */
	protected AtomicBoolean isGivenCallback = new AtomicBoolean(false);
	private Map<String, String> requestParams;
	private IMAdInterstitial adInterstitial;
	private long actionId;
	private HttpRequestCallback requestCallback = new ActionRequestCallback(this);
 
	/**
	 * Instantiates a new IMAnalyticsInterstitial to preload an action for the
	 * given activity and pass in an actionId to get this action fetched
	 * 
	 * @param activity
	 *            The activity that will contain the action. Cannot be null.
	 * @param appId
	 *            The appId provided by InMobi. Cannot be null.
	 * @param actionId
	 *            The actionId of the action to be laoded.
	 */
	public IMAnalyticsInterstitial(Activity activity, String appId,
			long actionId) {
		requestParams = new HashMap<String, String>();
		if (activity == null) {
			throw new NullPointerException("activity cannot be null");
		} else if (appId == null) {
			throw new NullPointerException("appid cannot be null");
		}
		mActivity = activity;
		mAppId = appId;
		this.actionId = actionId;
		requestParams.put("tp", "c_imltvp");
		AnalyticsUtils.WEBVIEW_USERAGENT = InternalSDKUtil
				.getUserAgent(activity.getApplicationContext());
	
	}

	/**
	 * Field initializers run before the constructor body, so this handler binds to the Looper of
	 * the constructing thread, which must have one. It handles the ad and web view messages.
	 */
	protected Handler mHandler = new Handler(new InterstitialHandlerCallback(this));

	
	public void loadAction() {
		Log.debug("InMobiAnalyticsSDK_3.8.1", " ");
		android.util.Log.e("InMobiAnalyticsSDK_3.8.1", ">>>> Start loading Actions <<<<");

		if (actionState == IMActionState.LOADING) {
			android.util.Log.v("InMobiAnalyticsSDK_3.8.1", "Action download in progress");
			performCallbackNotification(LISTENER_EVENT_ACTION_FAILED,
					IMErrorCode.ACTION_DOWNLOAD_IN_PROGRESS, null);
		} else if (actionState == IMActionState.ACTIVE || actionState == IMActionState.AWAITING_ACTION) {
			android.util.Log.v("InMobiAnalyticsSDK_3.8.1","Action is in either active or awaiting_action state");
			performCallbackNotification(LISTENER_EVENT_ACTION_FAILED,IMErrorCode.INVALID_REQUEST, null);
		} else {
			// LOADING is set before the request so that repeat calls are rejected. The request and
			// load failure handlers reset it to INIT.
			actionState = IMActionState.LOADING;
			new AnalyticsNetwork(mActivity).requestAction(requestCallback, mAppId, Long.toString(actionId), callbacks);
		}
	}

	final void notifyActionResponse(IMAnalyticsCallback callback,
			IMAnalyticsActionResponse response) {

		mActivity.runOnUiThread(new ActionResponseRunnable(this, response, callback));
	}

	/**
	 * Adds a callback for the given action type.
	 */
	public void addIMAnalyticsCallback(String actionType,
			IMAnalyticsCallback imacb) {
		callbacks.put(actionType, imacb);
	}

	/**
	 * Removes a callback for a given action type.
	 */
	public void removeIMAnalyticsCallback(String actionType) {
		callbacks.remove(actionType);
	}

	/**
	 * For custom actions, pings the URL that matches the given type and skips a null one. For web
	 * actions, only a goal ping goes out, and only after an accepted response. Any type but
	 * GOAL_SUCCESS counts as a failure there, so CLICK sends sendGoalPing(false).
	 */
	public void registerPing(IMAnalyticsPingType type) {
		try {
			if (newAction != null
					&& newAction.getActionType().equals("custom")) {
				if (type == IMAnalyticsPingType.CLICK
						&& newAction.getCUrl() != null) {
					AnalyticsPingQueue.getInstance().processPing(
							newAction.getCUrl());
				} else if (type == IMAnalyticsPingType.IMPRESSION
						&& newAction.getIUrl() != null) {
					AnalyticsPingQueue.getInstance().processPing(
							newAction.getIUrl());
				} else if (type == IMAnalyticsPingType.GOAL_SUCCESS
						&& newAction.getGsUrl() != null) {
					AnalyticsPingQueue.getInstance().processPing(
							newAction.getGsUrl());
				} else if (type == IMAnalyticsPingType.GOAL_FAILURE
						&& newAction.getGfUrl() != null) {
					AnalyticsPingQueue.getInstance().processPing(
							newAction.getGfUrl());
				}

			} else if (maWebView != null && isGivenCallback.get()) {
				boolean isGoalSuccess = false;
				if (type == IMAnalyticsPingType.GOAL_SUCCESS) {
					isGoalSuccess = true;
				}
				// Message 405 then clears isGivenCallback and returns AWAITING_ACTION to INIT.
				maWebView.sendGoalPing(isGoalSuccess);
				// 405: goal ping sent
				mHandler.obtainMessage(405).sendToTarget();
			}
		} catch (Exception e) {
			Log.debug("InMobiAnalyticsSDK_3.8.1", "Error in registerPing", e);
		}

	}

	/**
	 * Runs on the UI thread from ActionLoadRunnable and picks a path by action type. Ad actions
	 * finish through adListener events, custom actions finish here, and other actions with a
	 * content block finish when the web view sends MSG_ACTION_READY. A null action, or one
	 * matching no branch, leaves the state LOADING.
	 */
	protected void loadA(final IMAnalyticsActionPrivate nAction) {
		if (nAction != null && nAction.getActionType().equals("ad")) {
			isGivenCallback.set(false);
			String adNetworkId = nAction.getNetworkId();
			if (adNetworkId == null) {
				adNetworkId = InMobi.getAppId();
			}
			adInterstitial = new IMAdInterstitial(mActivity, adNetworkId);
			adInterstitial.setIMAdInterstitialListener(adListener);
			IMAdRequest imAdRequest = new IMAdRequest();
			imAdRequest.setRequestParams(requestParams);
			adInterstitial.loadNewAd(imAdRequest);
		} else if (nAction != null && nAction.getActionType().equals("custom")) {
			// A custom action is complete once its content reaches the listener, so the state
			// returns to INIT and the web view is dropped.
			actionState = IMActionState.INIT;
			maWebView = null;
			performCallbackNotification(LISTENER_EVENT_CUSTOM_ACTION, null,
					nAction.getCdataBlock());
		} else if (nAction != null && nAction.getCdataBlock() != null) {
			String html = nAction.getCdataBlock();
			maWebView.setActionPrivate(nAction);
			isGivenCallback.set(false);
			// The web view later sends MSG_ACTION_CALLBACK with a response, and MSG_ACTION_READY
			// when its page finishes.
			maWebView.requestOnUserCallback(mHandler
					.obtainMessage(MSG_ACTION_CALLBACK));
			maWebView.requestOnPageFinishedCallback(mHandler
					.obtainMessage(MSG_ACTION_READY));
			maWebView.loadDataWithBaseURL("http://localhost/", html,
					"text/html", null, null);
		}

	}

	/**
	 * Shows the current preloaded action read to show to the user.
	 * 
	 * A call to this message triggers the onShowActionScreen callback on the
	 * IMAnalyticsInterstitialListener interface.
	 * 
	 * A call to this method before an onActionLoaded callback is fired will
	 * result in nothing being shown to the screen.
	 */
	public void showAction() {
		try {
			Log.debug("InMobiAnalyticsSDK_3.8.1", "Showing the interstitial action");
			// Ad actions skip the READY check and use the ad interstitial's own show. A null
			// newAction throws here and is only logged.
			if (newAction.getActionType().equals("ad")) {
				adInterstitial.show();
			} else {
				if (actionState != IMActionState.READY) {
					throw new IllegalStateException(
							"Interstitial action is not in the 'READY' state. Current state: "
									+ actionState);
				}
				// The handler turns these messages into ACTIVE on show, and into AWAITING_ACTION
				// or INIT on close.
				maWebView.requestOnInterstitialClosed(mHandler
						.obtainMessage(MSG_ACTION_CLOSED));
				maWebView.requestOnInterstitialShown(mHandler
						.obtainMessage(MSG_ACTION_SHOW));
				maWebView.changeContentAreaForInterstitials(true);
			}

		} catch (Exception e) {
			Log.debug("InMobiAnalyticsSDK_3.8.1", "Error opening the interstital action", e);
		}

	}

	/**
	 * Sets the {@link IMAnalyticsInterstitialListener} notified of action
	 * events.
	 */
	public void setIMAnalyticsInterstitialListener(
			IMAnalyticsInterstitialListener listener) {
		this.listener = listener;
	}

	/**
	 * Gets the current state of the IMAnalyticsInterstitial.
	 */
	public IMActionState getActionState() {
		return this.actionState;
	}

	/**
	 * Events are posted to the UI thread and dropped when no listener is set. Any state changes
	 * the caller has already made still stand.
	 */
	protected void performCallbackNotification(final int event,
			final IMErrorCode errorCode, final String nativeCustomAction) {
		if (listener != null) {
			mActivity.runOnUiThread(new ListenerEventRunnable(this, event, errorCode, nativeCustomAction));
		}
	}

	IMWebView.IMWebViewListener analyticswebviewlistener = new WebViewActionListener(this);

	private IMAdInterstitialListener adListener = new AdInterstitialListenerImpl(this);
}
