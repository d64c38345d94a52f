package com.IxmeRex.sdk_android.services;

import com.IxmeRex.sdk_android.AuthCallback;
import com.IxmeRex.sdk_android.LoginCallBack;

/**
 * Process-wide holder of the auth listener and the game's login callback.
 */
public class AccountListenerService {
    private static final AccountListenerService instance = new AccountListenerService();

    private AuthCallback authListener;
    private LoginCallBack loginCallBack;

    public static AccountListenerService getInstance() {
        return instance;
    }

    public AuthCallback getAuthListener() {
        return authListener;
    }

    public void setAuthListener(AuthCallback authListener) {
        this.authListener = authListener;
    }

    public LoginCallBack getLoginCallBack() {
        return loginCallBack;
    }

    public void setLoginCallBack(LoginCallBack loginCallBack) {
        this.loginCallBack = loginCallBack;
    }
}
