/*
 * Holds the arguments of one deferred analytics call until the drainer thread runs it. The
 * function name is fixed at construction; the other fields are filled through setters and read by
 * dispatchFunction, which takes only those its branch needs. Fields never set keep Java defaults:
 * null for references and 0 for counts, ids and the currency amount.
 */
package com.inmobi.analytics.db;

import com.inmobi.analytics.events.AnalyticsEvents.IMItemType;
import com.inmobi.analytics.events.AnalyticsEvents.IMSectionStatus;

import java.util.Map;

public class AnalyticsFunctions {

    /**
     * Decides which builder handles the record and which of the fields below matter.
     */
    private FunctionName functionName;
    private String appId;
    /**
     * setAttributeMap stores the given reference, so changes the caller makes to that map before
     * dispatch show up in the stored event.
     */
    private Map<String, String> attributeMap;
    private int levelId;
    private String levelName;
    private IMSectionStatus levelStatus;
    private String itemName;
    private IMItemType itemType;
    private int itemCount;
    /**
     * Turned into text by Double.toString when the event is built.
     */
    private double currencyAmount;
    private String currencyType;
    /**
     * The consume and acquire fields describe the two sides of an EI exchange; AI and CI records
     * use the item fields instead.
     */
    private String consumeName;
    private IMItemType consumeType;
    private int consumeCount;
    private String acquireName;
    private IMItemType acquireType;
    private int acquireCount;
    private String eventName;

    public AnalyticsFunctions(
            FunctionName functionName) {
        this.functionName = functionName;
    }

    public FunctionName getFunctionName() {
        return functionName;
    }

    public String getAppid() {
        return appId;
    }

    public void setAppid(String appId) {
        this.appId = appId;
    }

    public Map<String, String> getAttributeMap() {
        return attributeMap;
    }

    public void setAttributeMap(Map<String, String> attributeMap) {
        this.attributeMap = attributeMap;
    }

    public int getLevelid() {
        return levelId;
    }

    public void setLevelid(int levelId) {
        this.levelId = levelId;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public IMSectionStatus getLevelStatus() {
        return levelStatus;
    }

    public void setLevelStatus(IMSectionStatus levelStatus) {
        this.levelStatus = levelStatus;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public IMItemType getItemType() {
        return itemType;
    }

    public void setItemType(IMItemType itemType) {
        this.itemType = itemType;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public double getCurrencyAmount() {
        return currencyAmount;
    }

    public void setCurrencyAmount(double currencyAmount) {
        this.currencyAmount = currencyAmount;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public String getConsumeName() {
        return consumeName;
    }

    public void setConsumeName(String consumeName) {
        this.consumeName = consumeName;
    }

    public IMItemType getConsumeType() {
        return consumeType;
    }

    public void setConsumeType(IMItemType consumeType) {
        this.consumeType = consumeType;
    }

    public int getConsumeCount() {
        return consumeCount;
    }

    public void setConsumeCount(int consumeCount) {
        this.consumeCount = consumeCount;
    }

    public String getAcquireName() {
        return acquireName;
    }

    public void setAcquireName(String acquireName) {
        this.acquireName = acquireName;
    }

    public IMItemType getAcquireType() {
        return acquireType;
    }

    public void setAcquireType(IMItemType acquireType) {
        this.acquireType = acquireType;
    }

    public int getAcquireCount() {
        return acquireCount;
    }

    public void setAcquireCount(int acquireCount) {
        this.acquireCount = acquireCount;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * One constant per event kind; dispatchFunction compares by identity and has a branch for each
     * of the eight.
     */
    public enum FunctionName {
        SS, ES, LB, LE, AI, CI, EI, CE;
    }
}
