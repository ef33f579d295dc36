package com.braroro.app.host;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * On a phone each run of the app is its own process. Here every test shares one JVM, so after each
 * test this drops the process-wide crash handler the app installed (it ends the process on an
 * uncaught exception, which would take the test run with it when a finished test's app is torn down).
 */
public class ProcessPerTest extends RunListener {
    @Override
    public void testFinished(Description description) {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
