/*
 * Chains onto the default uncaught-exception handler that was set before it. init must run before
 * any crash to install it. After that, every thread with no handler of its own reports here first,
 * and the crash then goes on unchanged.
 */
package com.velberel.mu.error;

import android.content.Context;
import android.util.Log;

/**
 * Logs every uncaught crash with its stack trace, then hands it on to the handler that was the
 * default before init.
 */
public class GlobalUnCaughtErrorHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "GlobalUnCaughtError";

    private Thread.UncaughtExceptionHandler _previous;

    /**
     * Remembers the current default handler and makes this one the default. The context is not
     * kept.
     */
    public void init(Context context) {
        // Read before the swap. init should run only once, because a second call would record this
        // handler as its own previous one.
        _previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
        // With no earlier handler the crash is only logged.
        if (_previous != null) {
            _previous.uncaughtException(thread, throwable);
        }
    }
}
