/*
 * Robolectric tests of CrashReporter against a local server whose ReportCollector keeps the crash
 * reports and pings it receives. The first test installs a default handler that counts down a
 * latch, starts the reporter and throws on a fresh thread. It then expects a report with the stack
 * trace and package name, followed by a call to that handler. The second test checks that starting
 * the reporter pings "_ping" at once, and that a session ended by sendAnalytics goes out as
 * "_gnip" on the next start. Both tests put back the process-wide default handler in finally, so
 * later tests start with the one they had.
 */
package com.obnotix.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;
import localserver.ReportCollector;
import mobi.dorvaza.ru.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void anUncaughtExceptionIsPostedThenPassedOn() throws Exception {
        LocalServer.start();
        ReportCollector.crashes.clear();
        Context context = RuntimeEnvironment.getApplication();
        // Saved before anything replaces the process-wide handler, and put back in finally.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        final CountDownLatch passedOn = new CountDownLatch(1);
        // Stands for the platform's handler, which ends the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.countDown());
        try {
            // Started after the latch handler is set, so that handler is the default one in place
            // when the reporter starts.
            CrashReporter.initWithApiKey(context, context.getString(R.string.bugsense_key));
            new Thread(() -> {
                throw new IllegalStateException("voice crash");
            }).start();

            // Polls for up to about ten seconds. If no report has arrived by then, get(0) fails
            // with an IndexOutOfBoundsException.
            for (int i = 0; i < 100 && ReportCollector.crashes.isEmpty(); i++) {
                Thread.sleep(100);
            }
            Map<String, Object> report = ReportCollector.crashes.get(0);
            // The stack trace begins the way Throwable.toString renders the exception: its class
            // name, then the message.
            assertTrue(String.valueOf(report.get("stackTrace")).startsWith("java.lang.IllegalStateException: voice crash"));
            assertEquals(context.getPackageName(), report.get("packageName"));
            // The crash must also reach the earlier handler within ten seconds, or the test fails.
            assertTrue(passedOn.await(10, TimeUnit.SECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /** The start pings at once; the session end is kept and sent by the next start. */
    @Test
    public void startPingsAndTheEndedSessionGoesOutOnTheNextStart() throws Exception {
        LocalServer.start();
        ReportCollector.pings.clear();
        Context context = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            CrashReporter.initWithApiKey(context, context.getString(R.string.bugsense_key));
            Map<String, Object> ping = awaitPing("_ping");
            // The first ping's path is kept so it can be matched against the later session-end
            // ping.
            assertTrue(String.valueOf(ping.get("path")).startsWith("localcrashkey/"));

            CrashReporter.sendAnalytics(context);
            // This second start is what sends the session end that sendAnalytics stored; it must
            // go to the same path.
            CrashReporter.initWithApiKey(context, context.getString(R.string.bugsense_key));
            assertEquals(ping.get("path"), awaitPing("_gnip").get("path"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /**
     * Scans the collected pings every 100 ms, up to 100 times, and returns the first one in
     * arrival order whose "tag" equals the given tag. After about ten seconds it throws an
     * AssertionError that names the tag.
     */
    private static Map<String, Object> awaitPing(String tag) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Map<String, Object> ping : ReportCollector.pings) {
                if (tag.equals(ping.get("tag"))) {
                    return ping;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + tag + " ping");
    }
}
