/*
 * Gets the balance from GetCoinAPI as a long, or the error message.
 */
package com.IxmeRex.sdk_android.apis.listener;

public interface CoinResponseListener {
    void onSuccess(long amount);

    void onError(String message);
}
