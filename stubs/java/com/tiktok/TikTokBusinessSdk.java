// Stand-in for the TikTok Business SDK: nothing is sent to TikTok. Initialization always
// succeeds, and each tracked event, identify and logout is logged with Log.i under tag "TikTok".
package com.tiktok;

import android.content.Context;
import android.util.Log;

import com.tiktok.appevents.base.EventName;
import com.tiktok.appevents.base.TTBaseEvent;

public class TikTokBusinessSdk {
    private TikTokBusinessSdk() {
    }

    /** Calls callback.success(). */
    public static void initializeSdk(TTConfig config, TTInitCallback callback) {
        callback.success();
    }

    public static void startTrack() {
    }

    /** Logs "track <name> {}". */
    public static void trackTTEvent(EventName event) {
        Log.i("TikTok", "track " + event + " {}");
    }

    /** Logs "track <name> <properties JSON>". */
    public static void trackTTEvent(TTBaseEvent event) {
        Log.i("TikTok", "track " + event.getEventName() + " " + event.getProperties());
    }

    /** Logs "identify <externalId> <externalUserName> <phoneNumber> <email>". */
    public static void identify(String externalId, String externalUserName, String phoneNumber, String email) {
        Log.i("TikTok", "identify " + externalId + " " + externalUserName + " " + phoneNumber + " " + email);
    }

    /** Logs "logout". */
    public static void logout() {
        Log.i("TikTok", "logout");
    }

    /** Called when initialization finishes. */
    public interface TTInitCallback {
        void success();

        void fail(int code, String msg);
    }

    /** The SDK settings; with nothing sent to TikTok, none of them changes anything. */
    public static class TTConfig {
        public TTConfig(Context context) {
        }

        public TTConfig setAppId(String appId) {
            return this;
        }

        public TTConfig setTTAppId(String ttAppId) {
            return this;
        }

        public TTConfig enableAutoIapTrack() {
            return this;
        }
    }
}
