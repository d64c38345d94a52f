/*
 * Callback set through which the SDK tells the game about login, logout, account deletion and the
 * three stages of a payment.
 */
package com.IxmeRex.sdk_android;

import com.IxmeRex.sdk_android.models.UserLogin;

/**
 * Account and payment events of the SDK, registered with AccountListenerService.
 */
public interface AuthCallback {
    void onLoginSuccess(UserLogin userLogin);

    void onLoginFail(String message);

    void onLogoutSuccess();

    void onDeleteAccountSuccess();

    void onPaymentFail(String message);

    void onPaymentInit(String message);

    void onPaymentCompleted(String message);
}
