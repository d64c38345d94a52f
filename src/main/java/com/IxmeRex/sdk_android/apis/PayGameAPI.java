/*
 * Posts the role, server and product to paygame so the item is paid from the coin balance. Unlike
 * most request classes here, an error keeps its numeric code for the listener.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.core.BaseAPI;
import com.IxmeRex.sdk_android.apis.listener.PaymentResponseListener;

import org.json.JSONObject;

/**
 * Buys a game item with the account's coins. An error carries the server's code, 201 when the
 * balance is too low.
 */
public class PayGameAPI extends BaseAPI<PaymentResponseListener> {
    private final String roleId;
    private final String serverId;
    private final String productId;

    public PayGameAPI(Context context, String roleId, String serverId, String productId) {
        super(context);
        this.roleId = roleId;
        this.serverId = serverId;
        this.productId = productId;
    }

    public void Request() {
        post("paygame", "roleId", roleId, "serverId", serverId, "productId", productId);
    }

    @Override
    protected void onSuccess(JSONObject data, String message) {
        listener.onSuccess(message);
    }

    @Override
    protected void onError(String message, int code) {
        // Passing the code lets the caller tell a low balance (201) apart from a request that
        // failed locally, which BaseAPI reports as -1.
        listener.onError(message, code);
    }
}
