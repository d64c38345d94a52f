/*
 * Carries only message text for success or failure, as used by account delete and link.
 */
package com.IxmeRex.sdk_android.apis.listener;

public interface MessageResponseListener {
    void onSuccess(String message);

    void onError(String message);
}
