// Stand-in for Firebase Remote Config: the config server is a properties file, read on every
// fetch (the minimum fetch interval is not kept): the file that the system property
// firebase.remoteconfig.file names, else stubs/remote-config.properties. With no such file the
// fetch fails. Activated values win over the defaults set by setDefaultsAsync, which stay for the
// keys the file lacks; the getters convert values the way Remote Config converts them.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    /** The defaults, each kept as its string form. */
    private final Map<String, String> defaults = new HashMap<>();
    /** The values of the last activated fetch. */
    private final Map<String, String> active = new HashMap<>();
    /** The values of the last fetch not activated yet, or null. */
    private Map<String, String> fetched;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Succeeds; every fetch reads the file, so the settings change nothing. */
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

    /** Fetches, then activates; the result tells whether fetched values were activated. */
    public synchronized Task<Boolean> fetchAndActivate() {
        Task<Void> fetch = fetch(0);
        return fetch.isSuccessful() ? activate() : Tasks.forException(fetch.getException());
    }

    /** Reads the file's values, to be activated later; fails when the file cannot be read. */
    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        try {
            fetched = readFile();
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    /** Makes the fetched values the active ones; false when there was nothing new to activate. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return Tasks.forResult(true);
    }

    /** "" when the key has no value. */
    public synchronized String getString(String key) {
        String value = value(key);
        return value != null ? value : "";
    }

    /** True for 1, true, t, yes, y, on (any case); anything else, or no value, is false. */
    public synchronized boolean getBoolean(String key) {
        String value = value(key);
        return value != null && TRUE.matcher(value).matches();
    }

    /** 0 when the key has no value or it is not a whole number. */
    public synchronized long getLong(String key) {
        String value = value(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The activated value, else the default, else null. */
    private String value(String key) {
        String value = active.get(key);
        return value != null ? value : defaults.get(key);
    }

    /** The values of the config file that the system property names, else of the shipped one. */
    private static Map<String, String> readFile() throws IOException {
        File file = new File(System.getProperty("firebase.remoteconfig.file", "stubs/remote-config.properties"));
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        Map<String, String> values = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            values.put(key, properties.getProperty(key).trim());
        }
        return values;
    }
}
