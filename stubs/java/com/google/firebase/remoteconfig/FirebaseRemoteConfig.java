// Stand-in for Firebase Remote Config: there is no config server here. The getters serve the
// defaults set by setDefaultsAsync, converted the way Remote Config converts values; fetching
// fails and activating changes nothing.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    /** The defaults, each kept as its string form. */
    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Succeeds; with no fetching here the settings change nothing. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Replaces all defaults with these. */
    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    /** Fails: no config server is available. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(noServer());
    }

    /** Fails: no config server is available. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forException(noServer());
    }

    /** Succeeds with false: nothing fetched, so nothing new is activated. */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    /** "" when the key has no value. */
    public synchronized String getString(String key) {
        String value = defaults.get(key);
        return value != null ? value : "";
    }

    /** True for 1, true, t, yes, y, on (any case); anything else, or no value, is false. */
    public synchronized boolean getBoolean(String key) {
        String value = defaults.get(key);
        return value != null && TRUE.matcher(value).matches();
    }

    /** 0 when the key has no value or it is not a whole number. */
    public synchronized long getLong(String key) {
        String value = defaults.get(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static Exception noServer() {
        return new IllegalStateException("No Firebase Remote Config server is available");
    }
}
