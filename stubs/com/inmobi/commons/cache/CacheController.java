package com.inmobi.commons.cache;

/**
 * Stand-in for the InMobi commons library's cache controller (an outside ad service), with only
 * its validator type: checks cached data and returns what may be kept.
 */
public class CacheController {
	public interface Validator {
		String validate(String data);
	}
}
