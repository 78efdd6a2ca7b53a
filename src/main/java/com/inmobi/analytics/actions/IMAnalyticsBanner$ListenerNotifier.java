package com.inmobi.analytics.actions;

class IMAnalyticsBanner$ListenerNotifier implements Runnable {
		final IMAnalyticsBanner banner;
		final int eventType;
		final IMAnalyticsAction.IMErrorCode errorCode;
		
		IMAnalyticsBanner$ListenerNotifier(IMAnalyticsBanner banner, int eventType, IMAnalyticsAction.IMErrorCode errorCode) {
			this.banner = banner;
			this.eventType = eventType;
			this.errorCode = errorCode;
		}

		public void run() {
			// Event types other than the five listed are ignored.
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
				// Show, dismiss and leave events leave the refresh timer unchanged.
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
