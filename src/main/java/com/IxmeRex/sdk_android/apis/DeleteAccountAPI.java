/*
 * Sends a POST with an empty body to the deleteaccount path through BaseAPI. The listener gets
 * only the server's message text; the answer's data and error code are dropped.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.core.BaseAPI;
import com.IxmeRex.sdk_android.apis.listener.MessageResponseListener;

import org.json.JSONObject;

/**
 * Deletes the signed-in account on the server. Local data is left to the caller.
 */
public class DeleteAccountAPI extends BaseAPI<MessageResponseListener> {

    public DeleteAccountAPI(Context context) {
        super(context);
    }

    public void Request() {
        post("deleteaccount");
    }

    @Override
    protected void onSuccess(JSONObject data, String message) {
        // The answer's data is not read; the message is all the caller gets.
        listener.onSuccess(message);
    }

    @Override
    protected void onError(String message, int code) {
        listener.onError(message);
    }
}
