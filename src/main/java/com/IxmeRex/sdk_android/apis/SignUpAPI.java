/*
 * Sends every sign-up field to signup, whatever the login type, and leaves validation to the
 * server. A success is stored and turned into a UserLogin by SignInAPI.storeLogin, so a sign-up
 * leaves the same stored state as a sign-in.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.core.BaseAPI;
import com.IxmeRex.sdk_android.apis.listener.LoginResponseListener;
import com.IxmeRex.sdk_android.models.enums.LoginType;

import org.json.JSONObject;

/**
 * Creates an account (NEXT_ID), or creates or signs in again a guest, Google or Facebook account.
 * The server checks the fields. On success the token, user id and login type are stored.
 */
public class SignUpAPI extends BaseAPI<LoginResponseListener> {
    private final String username;
    private final String password;
    private final String confirmPassword;
    private final LoginType loginType;
    private final String userIdByAccount;
    private final String email;

    public SignUpAPI(Context context, String username, String password, String confirmPassword,
                     LoginType loginType, String userIdByAccount, String email) {
        super(context);
        this.username = username;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.loginType = loginType;
        this.userIdByAccount = userIdByAccount;
        this.email = email;
    }

    public void Request() {
        // The login type is sent as its enum constant name, e.g. "NEXT_ID". Any null field, such
        // as an unused email, is left out of the body by BaseAPI.post.
        post("signup", "username", username, "password", password, "confirmPassword", confirmPassword,
                "loginType", loginType.name(), "userIdByAccount", userIdByAccount, "email", email);
    }

    @Override
    protected void onSuccess(JSONObject data, String message) {
        // The stored login type is the one given to this request, not a fixed NEXT_ID as in
        // SignInAPI.
        listener.onSuccess(SignInAPI.storeLogin(context, data, username, loginType));
    }

    @Override
    protected void onError(String message, int code) {
        listener.onError(message);
    }
}
