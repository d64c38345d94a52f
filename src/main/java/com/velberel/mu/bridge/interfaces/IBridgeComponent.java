/*
 * Common contract for every bridge part: awake receives the owning UnityBridgeBase, and getTag,
 * setTag and compareTag carry the lookup name.
 */
package com.velberel.mu.bridge.interfaces;

import com.velberel.mu.bridge.UnityBridgeBase;

/**
 * A part registered on the bridge: woken with the bridge when added, found by tag or by type.
 */
public interface IBridgeComponent {
    void awake(UnityBridgeBase bridge);

    Boolean compareTag(String tag);

    void dispose();

    String getTag();

    void setTag(String tag);
}
