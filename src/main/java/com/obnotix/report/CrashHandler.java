/*
 * Uncaught-exception handler that turns a crash into a CrashReport. It renders the stack trace to
 * text, fills the report from the static ReportConfig values and from CrashReporter's context and
 * custom data, and submits it. It then waits three seconds and hands the same thread and exception
 * to the handler it replaced. CrashReporter.installExceptionHandler creates it with whatever
 * default handler was set before.
 */
package com.obnotix.report;

import android.util.Log;

import com.b.a.ping.CrashReport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    // Used for storing the default exceptions handler
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        // Stays 0 if the time elapsed since ReportConfig.startTime cannot be computed.
        long running = 0;
        try {
            running = System.currentTimeMillis() - ReportConfig.startTime;
        } catch (Exception e2) {
        }

        CrashReport report = new CrashReport();
        report.setCount(1);
        report.setOsVersion(ReportConfig.osVersion);
        report.setPackageName(ReportConfig.appPackage);
        report.setAppVersionCode(ReportConfig.appVersionCode);
        report.setAppVersion(ReportConfig.appVersion);

        // Logcat text is attached only when ReportConfig.sendLog is set, and reading it runs a
        // logcat process inside the crashing thread.
        if (ReportConfig.sendLog) {
            report.setLog(LogcatReader.readLogcat());
        }
        report.setOccurredAt(String.valueOf(System.currentTimeMillis()));

        report.setCustomData(CrashReporter.getCustomData());
        report.setLocationInfo(DeviceUtils.getLocationInfo(CrashReporter.appContext));
        report.setNetworkInfo(DeviceUtils.getNetworkInfo(CrashReporter.appContext));
        report.setConnectionInfo(DeviceUtils.getConnectionInfo(CrashReporter.appContext));
        report.setRunningTime(String.valueOf(running));
        report.setPhoneModel(ReportConfig.phoneModel);
        report.setPhoneBrand(ReportConfig.phoneBrand);
        report.setSystemInfo(String.valueOf(ReportConfig.systemInfo));
        report.setDisplayInfo(DeviceUtils.getDisplayInfo(CrashReporter.appContext));
        report.setStackTrace(result.toString());
        CrashReport.submit(CrashReporter.appContext, report);
        if (CrashReporter.debug) {
            Log.d(ReportConfig.tag, result.toString());
        }

        // The 3000 ms pause comes before delegation; an interrupt only prints its trace, and
        // delegation still follows.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        // Delegating last lets the previous handler do its usual crash handling after the report
        // has been built.
        defaultHandler.uncaughtException(thread, e);

    }
}
