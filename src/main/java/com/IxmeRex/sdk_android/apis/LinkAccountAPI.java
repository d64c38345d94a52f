/*
 * Posts a NextID username and password to the link path and passes only the server's message to a
 * MessageResponseListener, on success or failure.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.core.BaseAPI;
import com.IxmeRex.sdk_android.apis.listener.MessageResponseListener;

import org.json.JSONObject;

/**
 * Links a NextID name and password to the signed-in account, which can then sign in with them.
 */
public class LinkAccountAPI extends BaseAPI<MessageResponseListener> {
    private final String username;
    private final String password;

    public LinkAccountAPI(Context context, String username, String password) {
        super(context);
        this.username = username;
        this.password = password;
    }

    public void Request() {
        // The confirmation is not sent. LinkAccountWithNextIdDialog compares it before it builds
        // this request; every other check is left to the server.
        post("link", "username", username, "password", password);
    }

    @Override
    protected void onSuccess(JSONObject data, String message) {
        listener.onSuccess(message);
    }

    @Override
    protected void onError(String message, int code) {
        listener.onError(message);
    }
}
