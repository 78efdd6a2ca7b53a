package com.inmobi.analytics.db;

/**
 * One constant per event kind. dispatchFunction maps each to its lower-case event code, so SS
 * becomes "ss".
 */
public enum AnalyticsFunctions$FunctionName {
    SS, ES, LB, LE, AI, CI, EI, CE;
}
