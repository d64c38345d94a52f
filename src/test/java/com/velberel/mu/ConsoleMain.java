/*
 * Runs ConsoleSession through JUnitCore, prints each failure's header and stack trace to standard
 * error, and exits with 0 only when every test passed, so a calling script can check the exit
 * status.
 */
package com.velberel.mu;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs ConsoleSession (GameActivity under Robolectric) outside of surefire. Ends with
 * System.exit, since Robolectric's main thread is not a daemon.
 */
public final class ConsoleMain {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ConsoleSession.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTestHeader() + ": " + f.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
