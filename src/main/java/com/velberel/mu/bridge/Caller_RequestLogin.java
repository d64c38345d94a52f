package com.velberel.mu.bridge;

import android.util.Log;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.LoginCallBack;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeCaller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the SDK login. The callback stays registered, so every later login (from any login
 * dialog) replies too; each reply is a fresh copy of the request.
 * Success: code 0, success true, userId, token, username. Failure: code 1, success false, message.
 */
public class Caller_RequestLogin extends BridgeComponent implements IBridgeCaller {
    private static final String TAG = "Caller_RequestLogin";

    @Override
    public void execute(JSONObject jsonobject) {
        GameSDK.getInstance().loginCallBack(new LoginCallBack() {
            @Override
            public void LoginThanhCong(UserLogin userLogin) {
                try {
                    JSONObject reply = new JSONObject(jsonobject.toString());
                    reply.put("code", 0);
                    reply.put("success", true);
                    reply.put("userId", userLogin.getUserId());
                    reply.put("token", userLogin.getAccessToken());
                    reply.put("username", userLogin.getUsername());
                    notifyUnity(reply);
                } catch (JSONException e) {
                    Log.e(TAG, "Error creating success response: " + e.getMessage());
                }
            }

            @Override
            public void LoginThatBai(String message) {
                try {
                    JSONObject reply = new JSONObject(jsonobject.toString());
                    reply.put("code", 1);
                    reply.put("success", false);
                    reply.put("message", message);
                    notifyUnity(reply);
                } catch (JSONException e) {
                    Log.e(TAG, "Error creating error response: " + e.getMessage());
                }
            }
        });
    }
}
