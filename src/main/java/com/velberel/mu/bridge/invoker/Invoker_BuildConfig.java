/*
 * Builds a fresh JSONObject on every call from compile-time BuildConfig constants and one runtime
 * flag from the bridge, and returns it as the answer to invoke.
 */
package com.velberel.mu.bridge.invoker;

import android.util.Log;

import com.galvilia.kytichmoa.BuildConfig;
import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeInvoker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns BuildConfig's values as a JSONObject, plus "isDebugMode": whether the installed app is
 * debuggable.
 */
public class Invoker_BuildConfig extends BridgeComponent implements IBridgeInvoker {
    private static final String TAG = "Invoker_BuildConfig";

    @Override
    public Object execute(JSONObject jsonobject) {
        JSONObject config = new JSONObject();
        // If a put throws, filling stops at that key and the partly filled object is still
        // returned, never null.
        try {
            config.put("DEBUG", BuildConfig.DEBUG);
            config.put("APPLICATION_ID", BuildConfig.APPLICATION_ID);
            config.put("BUILD_TYPE", BuildConfig.BUILD_TYPE);
            config.put("VERSION_CODE", BuildConfig.VERSION_CODE);
            config.put("VERSION_NAME", BuildConfig.VERSION_NAME);
            // DEBUG is fixed when the app is built; this flag is asked of the bridge at run time.
            config.put("isDebugMode", getBridge().isDebugMode());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating build config: " + e.getMessage());
        }
        return config;
    }
}
