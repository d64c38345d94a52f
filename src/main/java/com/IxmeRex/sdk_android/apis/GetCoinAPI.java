/*
 * Posts to the coin path with no body fields and turns a success into one long balance; an error
 * passes on only its message.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.core.BaseAPI;
import com.IxmeRex.sdk_android.apis.listener.CoinResponseListener;

import org.json.JSONObject;

/**
 * Fetches the signed-in account's coin balance.
 */
public class GetCoinAPI extends BaseAPI<CoinResponseListener> {

    public GetCoinAPI(Context context) {
        super(context);
    }

    public void Request() {
        post("coin");
    }

    @Override
    protected void onSuccess(JSONObject data, String message) {
        // An answer without a balance field reports 0 rather than an error, so 0 can also mean the
        // field was missing.
        listener.onSuccess(data.optLong("balance", 0));
    }

    @Override
    protected void onError(String message, int code) {
        listener.onError(message);
    }
}
