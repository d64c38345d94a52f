package com.velberel.mu.bridge;

import com.IxmeRex.sdk_android.GameSDK;

import org.json.JSONObject;

/**
 * Entering the game: stores the request's server and role in GameSDK, then tracks
 * "joined_server" and replies like Caller_RequestCreateRole.
 */
public class Caller_RequestEnterGame extends Caller_RequestCreateRole {
    public Caller_RequestEnterGame() {
        super("joined_server");
    }

    @Override
    public void execute(JSONObject jsonobject) {
        GameSDK.getInstance().setRoleInfo(jsonobject.optString("serverId", ""), jsonobject.optString("roleId", ""));
        super.execute(jsonobject);
    }
}
