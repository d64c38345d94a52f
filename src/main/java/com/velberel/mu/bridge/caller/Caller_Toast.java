/*
 * Reads the text on the calling thread and creates the Toast on the UI thread, where it has to be
 * made.
 */
package com.velberel.mu.bridge.caller;

import android.widget.Toast;

import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeCaller;

import org.json.JSONObject;

/**
 * Shows the request's "content" as a short Toast. Unity gets no reply.
 */
public class Caller_Toast extends BridgeComponent implements IBridgeCaller {
    @Override
    public void execute(JSONObject jsonobject) {
        // A missing "content" shows an empty toast instead of failing.
        String content = jsonobject.optString("content", "");
        getActivity().runOnUiThread(() ->
                Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show());
    }
}
