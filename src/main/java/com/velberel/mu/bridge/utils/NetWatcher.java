/*
 * Tracks device connectivity and reports it to Unity as a bit mask: 0 offline, 1 connected, 3
 * connected over Wi-Fi. awake creates a ConnectivityManager callback that registers for several
 * transport types and at once seeds the status from the active network. Later callbacks recompute
 * the mask and pass it to setStatus, which forwards it to Unity only when it differs from the last
 * value. dispose unregisters that callback, so it relies on awake having run first.
 */
package com.velberel.mu.bridge.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import com.velberel.mu.GameActivity;
import com.velberel.mu.bridge.UnityBridgeBase;
import com.velberel.mu.bridge.interfaces.IBridgeComponent;

import org.json.JSONException;
import org.json.JSONObject;

public class NetWatcher implements IBridgeComponent {
    // Status bit flags reported to Unity
    private static final int CONNECT = 1;
    private static final int WIFI = 2;
    private String _tag;

    private GameActivity _activity;
    private UnityBridgeBase _bridge;

    /**
     * Last mask sent to Unity; it starts at 0, so an offline start sends nothing.
     */
    private int _status = 0;
    private WatcherHigh _watcher;

    public void awake(UnityBridgeBase bridge) {
        _activity = bridge.getActivity();
        _bridge = bridge;
        _watcher = new WatcherHigh();
        _watcher.awake(this);
        Log.d("NetWatch", "high");
    }

    public Boolean compareTag(String tag) {
        return tag != null && tag.equals(_tag);
    }

    public void dispose() {
        _watcher._cm.unregisterNetworkCallback(_watcher);
    }

    public String getTag() {
        return _tag;
    }

    public void setTag(String tag) {
        _tag = tag;
    }

    public int status() {
        return _status;
    }


    private static class WatcherHigh extends ConnectivityManager.NetworkCallback {

        private NetWatcher _host;
        private ConnectivityManager _cm;

        private void awake(NetWatcher host) {
            _host = host;
            ConnectivityManager cm = (ConnectivityManager) host._activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            _cm = cm;
            cm.registerNetworkCallback(new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .build(),
                    this);
            // Registration only reports later changes, so the current state is read and applied
            // once by hand, and with no active network the seed reports 0.
            Network currentNetwork = cm.getActiveNetwork();
            NetworkCapabilities currentCapabilities = currentNetwork == null ? null : cm.getNetworkCapabilities(currentNetwork);
            onCapabilitiesChanged(currentNetwork, currentCapabilities);
        }

        // A lost network falls back to the network still active, or to 0 when none is left.
        @Override
        public void onLost(Network network) {
            Network active = _cm.getActiveNetwork();
            // The lost network may still be returned as active, so it is treated as gone.
            if (network.equals(active)) active = null;
            onCapabilitiesChanged(active, active == null ? null : _cm.getNetworkCapabilities(active));
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            int status;
            // A null network comes from the startup seed call or from onLost when no network is active.
            if (network == null) {
                status = 0;
            } else {
                // Missing capabilities still count as connected, without the Wi-Fi bit.
                if (capabilities == null) {
                    status = CONNECT;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // For example, a Wi-Fi network gives 1 | 2 = 3, while cellular, ethernet or
                    // VPN without Wi-Fi transport gives 1.
                    status = CONNECT | WIFI;
                } else {
                    status = CONNECT;
                }
            }
            _host.setStatus(status);

        }
    }

    private void setStatus(int status) {
        // Unchanged masks are skipped, so repeated capability callbacks for the same state send
        // one message.
        if (_status == status)
            return;
        _status = status;
        // The mask goes out as its decimal string, through the static bridge rather than the
        // stored one.
        GameActivity.getBridge().unitySendMessage("OnNetworkChanged", Integer.toString(status));
    }

    private void toast(String content) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("method", "toast");
            obj.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        _bridge.call(obj);
    }
}
