/*
 * execute returns nothing, so a reply can come later from a callback, as Caller_Dialog's does.
 */
package com.velberel.mu.bridge.interfaces;

import org.json.JSONObject;

/**
 * Handles a UnityBridgeBase.call request; any answer goes back to Unity on its own.
 */
public interface IBridgeCaller extends IBridgeComponent {
    void execute(JSONObject jsonobject);
}
