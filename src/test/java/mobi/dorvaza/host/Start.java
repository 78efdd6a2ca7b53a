/*
 * Sets Robolectric's system properties, then runs the Console test class with JUnit, prints every
 * failure's trace to standard error, and exits with 0 on success and 1 otherwise.
 */
package mobi.dorvaza.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app in Robolectric, its Android host here, and drives it from standard
 * input (Console). Run by ./start.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        // These properties are set before runClasses, since Robolectric reads them when it starts
        // the test run.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.bindRealServices", "true");
        final Result result = JUnitCore.runClasses(Console.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
