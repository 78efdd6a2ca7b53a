package com.inmobi.commons.cache;

/**
 * Stand-in for the InMobi commons library's cache validator type (an outside ad service): checks
 * cached data and returns what may be kept.
 */
public interface CacheController$Validator {
	String validate(String data);
}
