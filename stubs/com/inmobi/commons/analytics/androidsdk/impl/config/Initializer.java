package com.inmobi.commons.analytics.androidsdk.impl.config;

/**
 * Stand-in for the InMobi commons library's config initializer (an outside ad service), with the
 * one accessor ConfigValidator calls: cached config data is kept as it is.
 */
public class Initializer {
	public static String access$2500(String data) {
		return data;
	}
}
