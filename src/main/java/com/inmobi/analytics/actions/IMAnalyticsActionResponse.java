/*
 * Immutable pair of an action type and the user's answer. AnalyticsWebView builds it when its page
 * calls accept or reject and carries it as the message object.
 */
package com.inmobi.analytics.actions;

/**
 * The user's answer to a shown action: its action type and whether it was accepted.
 */
public class IMAnalyticsActionResponse {
	private final String actionType;
	private final boolean accepted;

	public IMAnalyticsActionResponse(String actionType, boolean accepted) {
		this.actionType = actionType;
		this.accepted = accepted;
	}

	/** True for accept, false for reject. */
	public boolean getAcceptorReject() {
		return accepted;
	}

	public String getActionType() {
		return actionType;
	}
}
