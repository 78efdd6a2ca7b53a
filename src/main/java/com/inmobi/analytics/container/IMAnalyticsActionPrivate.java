/*
 * Plain holder of one parsed action's strings. Its only derived value is the ad unit constant for
 * its banner slot. Width and height stay the raw strings from the reply and are compared only as
 * text.
 */
package com.inmobi.analytics.container;

import com.inmobi.androidsdk.IMAdView;

/**
 * One action as parsed from the action server's reply: its type, ad network id and banner slot,
 * its content block, and the impression, click and goal ping URLs.
 */
public class IMAnalyticsActionPrivate {
	/**
	 * Every field starts null and stays so until the parser sets it.
	 */
	private String actionType;
	private String bannerWidth;
	private String bannerHeight;
	private String cdataBlock;
	private String gsUrl;
	private String gfUrl;
	private String iUrl;
	private String cUrl;
	private String networkId;

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public void setBannerWidth(String bannerWidth) {
		this.bannerWidth = bannerWidth;
	}

	public void setBannerHeight(String bannerHeight) {
		this.bannerHeight = bannerHeight;
	}

	public String getCdataBlock() {
		return cdataBlock;
	}

	public void setCdataBlock(String cdataBlock) {
		this.cdataBlock = cdataBlock;
	}

	public String getGsUrl() {
		return gsUrl;
	}

	public void setGsUrl(String gsUrl) {
		this.gsUrl = gsUrl;
	}

	public String getGfUrl() {
		return gfUrl;
	}

	public void setGfUrl(String gfUrl) {
		this.gfUrl = gfUrl;
	}

	public String getIUrl() {
		return iUrl;
	}

	public void setIUrl(String iUrl) {
		this.iUrl = iUrl;
	}

	public String getCUrl() {
		return cUrl;
	}

	public void setCUrl(String cUrl) {
		this.cUrl = cUrl;
	}

	public String getNetworkId() {
		return networkId;
	}

	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}

	/**
	 * The ad view size for the slot's w x h; any other or missing slot gets the 320x50 banner.
	 */
	public int getBannerAdUnit() {
		// Concatenation turns a missing side into the text null. Width 300 with no height gives
		// 300xnull, which matches nothing and falls to 320x50.
		String slot = bannerWidth + "x" + bannerHeight;
		// Matching is on exact text, so 300.0 by 250, or a slot with spaces, also falls through to
		// the default.
		if (slot.equals("300x250"))
			return IMAdView.INMOBI_AD_UNIT_300X250;
		if (slot.equals("468x60"))
			return IMAdView.INMOBI_AD_UNIT_468X60;
		if (slot.equals("728x90"))
			return IMAdView.INMOBI_AD_UNIT_728X90;
		return IMAdView.INMOBI_AD_UNIT_320X50;
	}
}
