// Stand-in for the Facebook SDK's FacebookSdk: there is no Facebook service here, so the
// settings and the initialization change nothing.
package com.facebook;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
    }

    public static void setAutoInitEnabled(boolean enabled) {
    }

    public static void fullyInitialize() {
    }
}
