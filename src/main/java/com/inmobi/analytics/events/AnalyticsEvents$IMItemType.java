package com.inmobi.analytics.events;

/**
 * Item category passed to acquireItem, consumeItem and exchangeItem.
 */
public enum AnalyticsEvents$IMItemType {
	CONSUMABLE, // e.g Gems, Coins
	DURABLE, // e.g Cars, Weapons, Hats, etc
	PERSONALIZATION
	// e.g User-Defines tell, Recommendation
};
