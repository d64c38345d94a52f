// Stand-in for Firebase Analytics: logEvent logs the event name and its parameters with Log.i
// under tag "FirebaseAnalytics". The app instance id is an id made on this device, random and the
// same for the rest of the process.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.TreeMap;
import java.util.UUID;

public class FirebaseAnalytics {
    private static final String APP_INSTANCE_ID = UUID.randomUUID().toString().replace("-", "");
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Logs "name {key=value, ...}" (keys sorted). */
    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> values = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        Log.i("FirebaseAnalytics", name + " " + values);
    }

    /** Succeeds with this device's app instance id (32 hex digits). */
    public Task<String> getAppInstanceId() {
        return Tasks.forResult(APP_INSTANCE_ID);
    }

    /** Event names. */
    public static class Event {
        public static final String APP_OPEN = "app_open";
        public static final String SIGN_UP = "sign_up";

        protected Event() {
        }
    }
}
