/*
 * Keeps the product, role, server and username given at construction and posts them to
 * inapp/create. A success hands the listener the new order's numeric verify id and its text id,
 * which InAppPaySuccessAPI later takes as verifyOrderId.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.core.BaseAPI;
import com.IxmeRex.sdk_android.apis.listener.PaymentInitResponseListener;

import org.json.JSONObject;

/**
 * Creates the server order for a Google Play coin pack before the purchase flow starts.
 */
public class InAppPayCreateAPI extends BaseAPI<PaymentInitResponseListener> {
    private final String productId;
    private final String roleId;
    private final String serverId;
    private final String username;

    public InAppPayCreateAPI(Context context, String productId, String roleId, String serverId, String username) {
        super(context);
        this.productId = productId;
        this.roleId = roleId;
        this.serverId = serverId;
        this.username = username;
    }

    public void Request() {
        post("inapp/create", "productId", productId, "roleId", roleId, "serverId", serverId,
                "username", username);
    }

    @Override
    protected void onSuccess(JSONObject data, String message) {
        // A missing verifyOrderId arrives as 0 and a missing orderId as an empty string, so the
        // listener gets these defaults instead of an error.
        listener.onSuccess(data.optInt("verifyOrderId", 0), data.optString("orderId", ""));
    }

    @Override
    protected void onError(String message, int code) {
        listener.onError(message);
    }
}
