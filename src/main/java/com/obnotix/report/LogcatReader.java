/*
 * Captures the tail of the device log for crash reports. It runs logcat -d with
 * ReportConfig.logcatFilter, reads every line, and returns the last ReportConfig.logcatLines of
 * them joined by newlines, or a text message when nothing could be read.
 */
package com.obnotix.report;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LogcatReader {
    protected static String readLogcat() {
        int logcatRecords = ReportConfig.logcatLines;
        // A negative limit falls back to 100. A limit of 0 makes firstLine equal the line count,
        // so an empty string is returned.
        if (logcatRecords < 0) {
            logcatRecords = 100;
        }
        StringBuilder log = new StringBuilder();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("logcat -d "
                    + ReportConfig.logcatFilter);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            List<String> logs = new ArrayList<String>();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                logs.add(line);
            }
            // Output with no lines at all is reported as a missing-permission message instead of
            // an empty log.
            if (logs.size() == 0) {
                return "You must add the android.permission.READ_LOGS permission to your manifest file!";
            }
            int firstLine = logs.size() - logcatRecords;
            firstLine = firstLine < 0 ? 0 : firstLine;

            for (int i = firstLine; i < logs.size(); i++) {
                log.append(logs.get(i) + "\n");
            }
            return log.toString();
        } catch (Exception e) {
            Log.e(ReportConfig.tag, "Error reading logcat output!");
            if (CrashReporter.debug)
                e.printStackTrace();
            // On failure, the exception message is returned in place of the log, and that message
            // may be null.
            return e.getMessage();
        } finally {
            // Ends logcat and closes its output, on every path.
            if (process != null)
                process.destroy();
        }
    }
}
