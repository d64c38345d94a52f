// Stand-in for the Adjust SDK: nothing is sent to Adjust. initSdk and each trackEvent are logged
// with Log.i under tag "Adjust".
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {
    private Adjust() {
    }

    /** Logs "initSdk <config>". */
    public static void initSdk(AdjustConfig config) {
        Log.i("Adjust", "initSdk " + config);
    }

    /** Logs "trackEvent <event>". */
    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent " + event);
    }

    /**
     * Empty here; the Adjust SDK tracks sessions with it.
     */
    public static void onResume() {
    }

    public static void onPause() {
    }
}
