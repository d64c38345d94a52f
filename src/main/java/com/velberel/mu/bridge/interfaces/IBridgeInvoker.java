/*
 * Synchronous counterpart of IBridgeCaller: the Object that execute returns is the whole answer.
 */
package com.velberel.mu.bridge.interfaces;

import org.json.JSONObject;

/**
 * Handles a UnityBridgeBase.invoke request; the returned value is the answer.
 */
public interface IBridgeInvoker extends IBridgeComponent {
    Object execute(JSONObject jsonobject);
}
