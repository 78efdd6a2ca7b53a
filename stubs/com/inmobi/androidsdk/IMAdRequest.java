package com.inmobi.androidsdk;

import java.util.Map;

/**
 * Stand-in for the InMobi ads SDK's ad request (an outside ad service): carries the request
 * parameters to the ad view or interstitial that loads it.
 */
public class IMAdRequest {
	private Map<String, String> requestParams;

	public void setRequestParams(Map<String, String> requestParams) {
		// Kept but never sent, unlike the SDK's request parameters.
		this.requestParams = requestParams;
	}

	public static enum ErrorCode {
		NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}
}
