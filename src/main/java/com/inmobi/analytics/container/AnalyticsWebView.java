/*
 * Extends the SDK's web view to show an action page in a full-screen dialog and to relay the
 * page's answers as Android Messages that the owner registers beforehand. Script calls arrive on
 * the WebView's script thread, so close is moved to the UI thread, while accept and reject only
 * post messages. The page-finished, shown and closed messages are cleared once sent. The
 * user-callback message is kept as a template and copied for every answer. setActionPrivate must
 * be called before sendGoalPing.
 */
package com.inmobi.analytics.container;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.inmobi.analytics.actions.IMAnalyticsActionResponse;
import com.inmobi.analytics.util.AnalyticsPingQueue;
import com.inmobi.re.container.IMWebView;

/**
 * Shows an action's HTML full screen. The page answers through the script object "imaction":
 * accept(type) and reject(type) send the user-callback message with an IMAnalyticsActionResponse,
 * close() closes the screen. A link opens outside the app. Each requested message is sent once.
 */
public class AnalyticsWebView extends IMWebView {
	private final Activity activity;
	private IMAnalyticsActionPrivate actionPrivate;
	private Message userCallback;
	private Message pageFinished;
	private Message interstitialClosed;
	private Message interstitialShown;
	private Dialog dialog;

	public AnalyticsWebView(Activity activity, IMWebView.IMWebViewListener listener, boolean isInterstitial, boolean isResizable) {
		super(activity, listener, isInterstitial, isResizable);
		this.activity = activity;
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(this, "imaction");
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// send returns null, so assigning its result clears the field and a second page
				// load sends nothing.
				pageFinished = send(pageFinished);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AnalyticsWebView.this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				mListener.onLeaveApplication();
				// Returning true stops the web view from loading the URL itself, because the
				// outside activity now handles it.
				return true;
			}
		});
	}

	private static Message send(Message message) {
		if (message != null)
			message.sendToTarget();
		return null;
	}

	public void setActionPrivate(IMAnalyticsActionPrivate actionPrivate) {
		this.actionPrivate = actionPrivate;
	}

	public void requestOnUserCallback(Message message) {
		userCallback = message;
	}

	public void requestOnPageFinishedCallback(Message message) {
		pageFinished = message;
	}

	public void requestOnInterstitialClosed(Message message) {
		interstitialClosed = message;
	}

	public void requestOnInterstitialShown(Message message) {
		interstitialShown = message;
	}

	@JavascriptInterface
	public void accept(String actionType) {
		answer(actionType, true);
	}

	@JavascriptInterface
	public void reject(String actionType) {
		answer(actionType, false);
	}

	@JavascriptInterface
	public void close() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				changeContentAreaForInterstitials(false);
			}
		});
	}

	private void answer(String actionType, boolean accepted) {
		if (userCallback != null) {
			// Obtaining a copy leaves the registered message untouched, so every accept or reject
			// sends a new message to the same target.
			Message message = Message.obtain(userCallback);
			message.obj = new IMAnalyticsActionResponse(actionType, accepted);
			message.sendToTarget();
		}
	}

	/**
	 * True shows the page in a full-screen dialog, false closes it. Closing, also by the back
	 * key, sends the closed message.
	 */
	public void changeContentAreaForInterstitials(boolean fullScreen) {
		if (fullScreen) {
			dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
			dialog.setContentView(this);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				// The view is taken out of the dialog's content frame so that it can be given a
				// parent again on the next full-screen show, and then the one-time closed message
				// goes out.
				public void onDismiss(DialogInterface d) {
					((ViewGroup) getParent()).removeView(AnalyticsWebView.this);
					interstitialClosed = send(interstitialClosed);
				}
			});
			dialog.show();
			// The shown message goes out after show, so its receiver sees the dialog already on
			// screen.
			interstitialShown = send(interstitialShown);
		} else if (dialog != null) {
			// Dismissing triggers the listener above, and clearing dialog makes a second close do
			// nothing.
			dialog.dismiss();
			dialog = null;
		}
	}

	/** Fires the action's goal-success or goal-failure URL. */
	public void sendGoalPing(boolean isGoalSuccess) {
		String url = isGoalSuccess ? actionPrivate.getGsUrl() : actionPrivate.getGfUrl();
		if (url != null)
			AnalyticsPingQueue.getInstance().processPing(url);
	}
}
