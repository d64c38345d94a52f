/*
 * Serialises the reply JSON to text and hands it to the bridge under the fixed method name "Call".
 */
package com.velberel.mu.bridge.unity;

import com.velberel.mu.bridge.interfaces.BridgeComponent;

import org.json.JSONObject;

/**
 * Sends a reply to UIRoot's "Call" in Unity; the reply keeps the request's "method".
 */
public class UnityNotifier extends BridgeComponent {
    public void unitySendMessage(JSONObject data) {
        getBridge().unitySendMessage("Call", data.toString());
    }
}
