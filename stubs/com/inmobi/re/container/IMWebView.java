package com.inmobi.re.container;

import android.content.Context;
import android.webkit.WebView;

import com.inmobi.re.container.mraidimpl.ResizeDimensions;

/**
 * Stand-in for the InMobi ads SDK's rich-media web view (an outside ad service): a plain WebView
 * that keeps the listener its subclasses report screen events to.
 */
public class IMWebView extends WebView {
	protected final IMWebViewListener mListener;

	public IMWebView(Context context, IMWebViewListener listener, boolean isInterstitial, boolean isResizable) {
		super(context);
		this.mListener = listener;
	}

	public interface IMWebViewListener {
		void onShowAdScreen();

		void onLeaveApplication();

		void onError();

		void onDismissAdScreen();

		void onExpand();

		void onExpandClose();

		void onResize(ResizeDimensions dimensions);

		void onResizeClose();
	}
}
