package com.inmobi.commons.uid;

/**
 * Stand-in for the InMobi commons library's device-id map (an outside ad service). The stand-in
 * shares no device ids, so the map is null and requests go without one.
 */
public class UID {
	public static final UID commons = new UID();

	public String getUidMap(Object idMask, Object extras, int flags, String key) {
		return null;
	}
}
