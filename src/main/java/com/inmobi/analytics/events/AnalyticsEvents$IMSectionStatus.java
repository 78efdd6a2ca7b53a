package com.inmobi.analytics.events;

/**
 * Section outcomes. endSection sends a null status rather than one of these.
 */
public enum AnalyticsEvents$IMSectionStatus {
	COMPLETED, FAILED, CANCELED
};
