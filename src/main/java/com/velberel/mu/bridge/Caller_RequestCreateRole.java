package com.velberel.mu.bridge;

import android.util.Log;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeCaller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks a role event through GameSDK.trackEventRole, then replies code 0 and success true.
 * This class sends "create_role"; subclasses pass their own upload type. The role fields come
 * from the request: roleName, roleId, serverId, level, vip; the account id is the stored one.
 */
public class Caller_RequestCreateRole extends BridgeComponent implements IBridgeCaller {
    private static final String TAG = "Caller_RequestRole";

    private final String _uploadType;

    public Caller_RequestCreateRole() {
        this("create_role");
    }

    protected Caller_RequestCreateRole(String uploadType) {
        _uploadType = uploadType;
    }

    @Override
    public void execute(JSONObject jsonobject) {
        try {
            JSONObject event = new JSONObject();
            event.put("upload_type", _uploadType);
            event.put("user_name", jsonobject.optString("roleName", ""));
            event.put("user_id", jsonobject.optString("roleId", ""));
            event.put("area", jsonobject.optString("serverId", ""));
            event.put("level", jsonobject.optString("level", ""));
            event.put("vip", jsonobject.optString("vip", ""));
            // -1 when no account id is stored.
            event.put("uidaccount", DatabaseHelper.getInstance().getUserId());
            GameSDK.getInstance().trackEventRole(event.toString());

            jsonobject.put("code", 0);
            jsonobject.put("success", true);
            notifyUnity(jsonobject);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating " + _uploadType + " event: " + e.getMessage());
        }
    }
}
