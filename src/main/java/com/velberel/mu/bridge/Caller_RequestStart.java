/*
 * Answers Unity's start request with update addresses and the device's Android ID. The reply is
 * built in execute and held in _reply. It is sent at once only if the bridge's SDK init has
 * already succeeded; otherwise it waits for sdkInitedHandle.
 */
package com.velberel.mu.bridge;

import android.provider.Settings;

import com.velberel.mu.GameActivity;
import com.velberel.mu.bridge.caller.Caller_RequestStartBase;

import org.json.JSONException;
import org.json.JSONObject;

public class Caller_RequestStart extends Caller_RequestStartBase {
    private JSONObject _reply;
    private GameActivity _ac;

    @Override
    public void execute(JSONObject jsonobject) {
        try {
            jsonobject = getData(jsonobject);
            _ac = getActivity();

            jsonobject.put("rootURL", "https://updates.example/update/");
            jsonobject.put("configURL", "https://updates.example/update/config_client.json");
            jsonobject.put("apkURL", "https://updates.example/update/android/apk");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Kept even if a put failed, so a partial reply can still be sent.
        _reply = jsonobject;

        if (getBridge().sdkInitSuccess)
            sdkInitedHandle();

    }

    public void sdkInitedHandle() {
        // Does nothing until execute has stored a reply.
        if (_reply == null) return;

        String androidId = Settings.Secure.getString(_ac.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            _reply.put("deviceId", androidId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyUnity(_reply);
    }
}
