/*
 * Builds the list synchronously from fixed enum constants plus one flag on GameSDK, then replies
 * at once by writing onto the request object and passing it to notifyUnity.
 */
package com.velberel.mu.bridge.caller;

import android.util.Log;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeCaller;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replies code 0 and "types": the names of the login types the login screen offers. QUICK
 * (guest) is listed only while the policy allows guests.
 */
public class Caller_RequestLoginTypes extends BridgeComponent implements IBridgeCaller {
    private static final String TAG = "Caller_RequestLoginTypes";

    @Override
    public void execute(JSONObject jsonobject) {
        JSONArray types = new JSONArray();
        // The enum names, such as "NEXT_ID", are sent, so renaming a LoginType constant changes
        // what Unity receives.
        types.put(LoginType.NEXT_ID.name());
        types.put(LoginType.GOOGLE.name());
        types.put(LoginType.FACEBOOK.name());
        // The flag is read on every call, so a later policy change shows up in the next reply.
        if (GameSDK.getInstance().policyAllowGuest) {
            types.put(LoginType.QUICK.name());
        }
        try {
            jsonobject.put("code", 0);
            jsonobject.put("types", types);
            notifyUnity(jsonobject);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating response: " + e.getMessage());
        }
    }
}
