/*
 * Builds one event as an ordered map of string fields. The event code is stored under type at
 * construction, and every setter adds or replaces one key. toJSON renders the current map each
 * time it is called, so the database keeps the fields as they stood when insertEvents ran.
 */
package com.inmobi.analytics.db;

import com.inmobi.analytics.util.AnalyticsUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One stored analytics event: its two-letter code (ss, es, lb, le, ai, ci, ei, ce) and the fields
 * set for it, all strings. Stored and uploaded as one JSON object.
 */
public class AnalyticsEvents {
    /**
     * A LinkedHashMap keeps the order in which fields were first set, and setting a key again
     * replaces its value without moving it.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public AnalyticsEvents(String eventType) {
        fields.put("type", eventType);
    }

    public String toJSON() {
        // Values are already strings, so amounts and ids are sent as JSON strings, not numbers.
        return AnalyticsUtils.convertToJSON(fields);
    }

    /**
     * The attribute map arrives as one string, so any JSON inside it is sent as an escaped string
     * value rather than a nested object.
     */
    public void setEventAttributeMap(String attributeMap) {
        fields.put("attributeMap", attributeMap);
    }

    public void setEventSessionId(String sessionId) {
        fields.put("sessionId", sessionId);
    }

    public void setEventSessionTimeStamp(String sessionTimeStamp) {
        fields.put("sessionTimeStamp", sessionTimeStamp);
    }

    public void setEventTimeStamp(String timeStamp) {
        fields.put("timeStamp", timeStamp);
    }

    public void setEventLevelId(String levelId) {
        fields.put("levelId", levelId);
    }

    public void setEventLevelName(String levelName) {
        fields.put("levelName", levelName);
    }

    public void setEventLevelStatus(String levelStatus) {
        fields.put("levelStatus", levelStatus);
    }

    public void setEventItemName(String itemName) {
        fields.put("itemName", itemName);
    }

    public void setEventItemType(String itemType) {
        fields.put("itemType", itemType);
    }

    public void setEventItemAmount(String itemAmount) {
        fields.put("itemAmount", itemAmount);
    }

    public void setEventDollarAmount(String dollarAmount) {
        fields.put("dollarAmount", dollarAmount);
    }

    public void setEventCurrencyType(String currencyType) {
        fields.put("currencyType", currencyType);
    }

    public void setEventConsumeName(String consumeName) {
        fields.put("consumeName", consumeName);
    }

    public void setEventConsumeType(String consumeType) {
        fields.put("consumeType", consumeType);
    }

    public void setEventConsumeAmount(String consumeAmount) {
        fields.put("consumeAmount", consumeAmount);
    }

    public void setEventAcquireName(String acquireName) {
        fields.put("acquireName", acquireName);
    }

    public void setEventAcquireType(String acquireType) {
        fields.put("acquireType", acquireType);
    }

    public void setEventAcquireAmount(String acquireAmount) {
        fields.put("acquireAmount", acquireAmount);
    }

    public void setEventCustomName(String customName) {
        fields.put("customName", customName);
    }
}
