/*
 * Reads the two texts on the calling thread, then builds and shows the dialog on the UI thread,
 * because views may only be touched there.
 */
package com.velberel.mu.bridge.caller;

import com.IxmeRex.sdk_android.dialogs.OkamiAlertDialog;
import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeCaller;

import org.json.JSONObject;

/**
 * Shows an alert with the request's "title" and "message" and an OK button. Unity gets no reply.
 */
public class Caller_Alert extends BridgeComponent implements IBridgeCaller {
    @Override
    public void execute(JSONObject jsonobject) {
        // A missing key gives an empty string, so a bare request still shows an alert, just blank.
        String title = jsonobject.optString("title", "");
        String message = jsonobject.optString("message", "");
        getActivity().runOnUiThread(() ->
                new OkamiAlertDialog(getActivity())
                        .title(title)
                        .message(message)
                        .positive(android.R.string.ok, null)
                        .show());
    }
}
