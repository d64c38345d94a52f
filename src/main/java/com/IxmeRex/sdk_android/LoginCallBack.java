/*
 * Two-method callback through which the game hears that a login succeeded, with the user, or
 * failed, with a message.
 */
package com.IxmeRex.sdk_android;

import com.IxmeRex.sdk_android.models.UserLogin;

/**
 * The game's login result: LoginThanhCong on success, LoginThatBai with the reason on failure.
 */
public interface LoginCallBack {
    void LoginThanhCong(UserLogin userLogin);

    void LoginThatBai(String message);
}
