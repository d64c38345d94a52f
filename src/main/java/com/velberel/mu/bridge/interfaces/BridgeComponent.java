/*
 * Base for bridge components that keeps the tag, the bridge and its activity handed over in awake,
 * and sends JSON to Unity through a UnityNotifier fetched from the bridge on first use. awake must
 * run before notifyUnity, which reads the stored bridge.
 */
package com.velberel.mu.bridge.interfaces;

import com.velberel.mu.GameActivity;
import com.velberel.mu.bridge.UnityBridgeBase;
import com.velberel.mu.bridge.unity.UnityNotifier;

import org.json.JSONObject;

public abstract class BridgeComponent implements IBridgeComponent {
    private String _tag;
    private UnityBridgeBase _bridge;
    private GameActivity _activity;
    private UnityNotifier _notifier;

    public Boolean compareTag(String tag) {
        return tag != null && tag.equals(_tag);
    }

    @Override
    public void awake(UnityBridgeBase bridge) {
        _bridge = bridge;
        _activity = bridge.getActivity();
    }
    /**
     * Messages are dropped, not queued, while the bridge has no UnityNotifier, and the lookup
     * repeats on each call until one is found.
     */
    protected void notifyUnity(JSONObject data) {
        ensureNotifier();
        if (_notifier != null) {
            _notifier.unitySendMessage(data);
        }
    }

    private void ensureNotifier(){
        if (_notifier == null) {
            _notifier = _bridge.getComponent(UnityNotifier.class);
        }
    }

    @Override
    public void dispose() {

    }

    protected GameActivity getActivity() {
        return _activity;
    }

    protected UnityBridgeBase getBridge() {
        return _bridge;
    }

    @Override
    public String getTag() {
        return _tag;
    }

    @Override
    public void setTag(String tag) {
        _tag = tag;
    }
}
