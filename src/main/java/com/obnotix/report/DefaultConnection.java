/*
 * A Connection whose connect does nothing, for reporters with no link to open ahead of time.
 */
package com.obnotix.report;

/**
 * Plain HTTP: every ping and report opens its own request to the ReportConfig URLs, so there is
 * nothing to open in advance.
 */
public class DefaultConnection implements Connection {
    @Override
    public void connect() {
    }
}
