package com.velberel.mu.bridge;

import android.util.Log;

import com.IxmeRex.sdk_android.apis.GetCoinAPI;
import com.IxmeRex.sdk_android.apis.listener.CoinResponseListener;
import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeCaller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the account's coin balance. Replies code 0, success true and "balance", or
 * code 1, success false and the error "message".
 */
public class Caller_RequestBalance extends BridgeComponent implements IBridgeCaller {
    private static final String TAG = "Caller_RequestBalance";

    @Override
    public void execute(JSONObject jsonobject) {
        GetCoinAPI api = new GetCoinAPI(getActivity());
        api.setListener(new CoinResponseListener() {
            @Override
            public void onSuccess(long amount) {
                try {
                    jsonobject.put("code", 0);
                    jsonobject.put("success", true);
                    jsonobject.put("balance", amount);
                    notifyUnity(jsonobject);
                } catch (JSONException e) {
                    Log.e(TAG, "Error creating success response: " + e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                try {
                    jsonobject.put("code", 1);
                    jsonobject.put("success", false);
                    jsonobject.put("message", message);
                    notifyUnity(jsonobject);
                } catch (JSONException e) {
                    Log.e(TAG, "Error creating error response: " + e.getMessage());
                }
            }
        });
        api.Request();
    }
}
