package com.velberel.mu.bridge;

import com.IxmeRex.sdk_android.GameSDK;
import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeCaller;

import org.json.JSONObject;

/**
 * Logs the player out through the SDK. No reply here: Unity gets UnityBridge's "startLogin"
 * message when the logout completes.
 */
public class Caller_Logout extends BridgeComponent implements IBridgeCaller {
    @Override
    public void execute(JSONObject jsonobject) {
        GameSDK.getInstance().logout();
    }
}
