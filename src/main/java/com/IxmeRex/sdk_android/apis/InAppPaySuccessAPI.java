/*
 * Posts the server order id, the product and the Google Play purchase's token, order id and first
 * product to inapp/success, together with the player's username, role and server. Only the
 * server's message reaches the listener, on success or failure.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.core.BaseAPI;
import com.IxmeRex.sdk_android.apis.listener.PaymentSuccessResponseListener;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;

/**
 * Reports a consumed Google Play purchase against its server order, so the server credits the
 * coin pack (once per purchase token).
 */
public class InAppPaySuccessAPI extends BaseAPI<PaymentSuccessResponseListener> {
    /**
     * The server order id from InAppPayCreateAPI that this purchase is reported against.
     */
    private final int verifyOrderId;
    private final String productId;
    private final Purchase purchase;
    private final String username;
    private final String roleId;
    private final String serverId;

    public InAppPaySuccessAPI(Context context, int verifyOrderId, String productId, Purchase purchase,
                              String username, String roleId, String serverId) {
        super(context);
        this.verifyOrderId = verifyOrderId;
        this.productId = productId;
        this.purchase = purchase;
        this.username = username;
        this.roleId = roleId;
        this.serverId = serverId;
    }

    public void Request() {
        // BaseAPI.post leaves any null value out of the body, so a purchase with no products sends
        // no purchaseProductId key at all. Likewise a null order id from the Purchase drops
        // purchaseOrderId.
        post("inapp/success", "verifyOrderId", verifyOrderId, "productId", productId,
                "purchaseToken", purchase.getPurchaseToken(), "purchaseOrderId", purchase.getOrderId(),
                "purchaseProductId", purchase.getProducts().isEmpty() ? null : purchase.getProducts().get(0),
                "username", username, "roleId", roleId, "serverId", serverId);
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
