package com.IxmeRex.sdk_android.helpers.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SharedPreferences file behind DatabaseHelper. Until getInstance(Context) has run, reads
 * give their default.
 */
public enum AppPreferencesEnum {
    INSTANCE;

    private SharedPreferences preferences;

    public static AppPreferencesEnum getInstance(Context context) {
        if (INSTANCE.preferences == null) {
            INSTANCE.preferences = context.getApplicationContext()
                    .getSharedPreferences("sdk_android", Context.MODE_PRIVATE);
        }
        return INSTANCE;
    }

    public void put(AppKey key, String value) {
        preferences.edit().putString(key.name(), value).apply();
    }

    public void put(AppKey key, int value) {
        preferences.edit().putInt(key.name(), value).apply();
    }

    public void put(AppKey key, boolean value) {
        preferences.edit().putBoolean(key.name(), value).apply();
    }

    public String getString(AppKey key, String defaultValue) {
        return preferences == null ? defaultValue : preferences.getString(key.name(), defaultValue);
    }

    public int getInt(AppKey key, int defaultValue) {
        return preferences.getInt(key.name(), defaultValue);
    }

    public boolean getBoolean(AppKey key, boolean defaultValue) {
        return preferences.getBoolean(key.name(), defaultValue);
    }

    public void remove(AppKey key) {
        preferences.edit().remove(key.name()).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
