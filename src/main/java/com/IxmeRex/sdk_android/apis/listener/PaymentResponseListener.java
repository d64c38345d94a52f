/*
 * Gets PayGameAPI's result. A failure carries the server's code, or -1 when BaseAPI could not
 * reach or read the server.
 */
package com.IxmeRex.sdk_android.apis.listener;

/**
 * code is the server's answer code, such as 201 for out of balance, or 1 for a local failure.
 */
public interface PaymentResponseListener {
    void onSuccess(String message);

    void onError(String message, int code);
}
