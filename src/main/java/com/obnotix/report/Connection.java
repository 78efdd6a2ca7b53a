/*
 * One method, connect, readies the reporter's link to its server.
 */
package com.obnotix.report;

/**
 * How the reporter reaches its server; init connects it before the first ping.
 */
public interface Connection {
    void connect();
}
