/*
 * Turns a Unity request into a two-button native dialog and answers later. execute only schedules
 * the dialog on the UI thread and returns at once. A button callback then calls reply, which adds
 * the result to the same request object and passes it to notifyUnity.
 */
package com.velberel.mu.bridge.caller;

import android.util.Log;

import com.IxmeRex.sdk_android.dialogs.OkamiAlertDialog;
import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeCaller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a dialog with the request's "title" and "message" and confirm and cancel buttons (texts
 * from the optional "confirm" and "cancel", else OK and Cancel). The reply is the request with
 * code 0 and "confirm" true or false for the button pressed.
 */
public class Caller_Dialog extends BridgeComponent implements IBridgeCaller {
    private static final String TAG = "Caller_Dialog";

    @Override
    public void execute(JSONObject jsonobject) {
        String title = jsonobject.optString("title", "");
        String message = jsonobject.optString("message", "");
        // An absent or empty "confirm" or "cancel" falls back to the platform's OK or Cancel
        // string, which is looked up below on the UI thread.
        String confirm = jsonobject.optString("confirm", "");
        String cancel = jsonobject.optString("cancel", "");
        getActivity().runOnUiThread(() -> {
            CharSequence confirmText = confirm.isEmpty() ? getActivity().getString(android.R.string.ok) : confirm;
            CharSequence cancelText = cancel.isEmpty() ? getActivity().getString(android.R.string.cancel) : cancel;
            // Not cancellable, so the dialog only closes through one of the buttons and Unity
            // always gets a reply.
            new OkamiAlertDialog(getActivity())
                    .title(title)
                    .message(message)
                    .cancellable(false)
                    .positive(confirmText, () -> reply(jsonobject, true))
                    .negative(cancelText, () -> reply(jsonobject, false))
                    .show();
        });
    }

    /**
     * Writes into the caller's request object itself, so the reply carries every field the request
     * came with, plus code and confirm. If put throws, the error is only logged and Unity gets no
     * reply for this dialog.
     */
    private void reply(JSONObject jsonobject, boolean confirmed) {
        try {
            jsonobject.put("code", 0);
            jsonobject.put("confirm", confirmed);
            notifyUnity(jsonobject);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating response: " + e.getMessage());
        }
    }
}
