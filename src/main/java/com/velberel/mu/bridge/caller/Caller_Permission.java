/*
 * Answers a permission query in one of two ways. If the permission is already held, execute
 * replies at once. Otherwise the reply comes later from onRequestPermissionsResult, after the
 * system prompt. _pending is the only state linking the two calls, and it is cleared before
 * replying so one request is answered once. Both paths end in reply, which writes code and granted
 * onto the request object.
 */
package com.velberel.mu.bridge.caller;

import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeCaller;
import com.velberel.mu.bridge.interfaces.IPermissionReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the request's "permission" (e.g. "android.permission.CAMERA"). Already granted: replies
 * "granted" true at once. Otherwise asks for it with request code 0 and replies with the result,
 * which GameActivity passes to onRequestPermissionsResult.
 */
public class Caller_Permission extends BridgeComponent implements IBridgeCaller, IPermissionReceiver {
    private static final String TAG = "Caller_Permission";

    /** The request waiting for the permission result; a newer request replaces it. */
    private JSONObject _pending;

    @Override
    public void execute(JSONObject jsonobject) {
        // An absent key becomes an empty string, which is passed to the check and the request
        // unchanged.
        String permission = jsonobject.optString("permission", "");
        if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
            reply(jsonobject, true);
            return;
        }
        _pending = jsonobject;
        ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, 0);
    }

    /**
     * requestCode and the permission names are not compared, so any result that arrives while a
     * request waits answers that request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result with no request waiting is ignored.
        if (_pending == null) return;
        JSONObject jsonobject = _pending;
        _pending = null;
        // An empty result means the request was interrupted; it counts as not granted.
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        reply(jsonobject, granted);
    }

    private void reply(JSONObject jsonobject, boolean granted) {
        try {
            jsonobject.put("code", 0);
            jsonobject.put("granted", granted);
            notifyUnity(jsonobject);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating response: " + e.getMessage());
        }
    }
}
