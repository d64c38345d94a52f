/*
 * Gets InAppPayCreateAPI's result. A missing id arrives as 0 or an empty string.
 */
package com.IxmeRex.sdk_android.apis.listener;

/**
 * verifyOrderId is the server's id of the new order; orderId is its text form shown to the game.
 */
public interface PaymentInitResponseListener {
    void onSuccess(int verifyOrderId, String orderId);

    void onError(String message);
}
