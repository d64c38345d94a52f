/*
 * Never reads the request JSON and calls showInfo on the GameSDK singleton directly, on whatever
 * thread execute runs on, without posting to the UI thread.
 */
package com.velberel.mu.bridge;

import com.IxmeRex.sdk_android.GameSDK;
import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeCaller;

import org.json.JSONObject;

/**
 * Opens the SDK's user information dialog. Unity gets no reply.
 */
public class Caller_UserInfo extends BridgeComponent implements IBridgeCaller {
    @Override
    public void execute(JSONObject jsonobject) {
        GameSDK.getInstance().showInfo();
    }
}
