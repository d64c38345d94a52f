/*
 * Answers from state held by the bridge's NetWatcher component instead of querying the system
 * here.
 */
package com.velberel.mu.bridge.invoker;

import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeInvoker;
import com.velberel.mu.bridge.utils.NetWatcher;

import org.json.JSONObject;

/**
 * Returns NetWatcher's status: 0 no network, 1 connected, 3 connected over Wi-Fi.
 */
public class Invoker_NetworkStatus extends BridgeComponent implements IBridgeInvoker {
    @Override
    public Object execute(JSONObject jsonobject) {
        // Relies on a NetWatcher being registered on the bridge, since it is looked up by its
        // class.
        return getBridge().getComponent(NetWatcher.class).status();
    }
}
