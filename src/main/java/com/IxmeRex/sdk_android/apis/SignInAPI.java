/*
 * Posts the typed NextID username and password to signin. A success goes through storeLogin, which
 * SignUpAPI also uses, so both paths save the same token, user id and login type to DatabaseHelper
 * and hand back the same kind of UserLogin.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.core.BaseAPI;
import com.IxmeRex.sdk_android.apis.listener.LoginResponseListener;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.models.enums.LoginType;

import org.json.JSONObject;

/**
 * Signs in with a NextID name and password. On success the token, user id and NEXT_ID login type
 * are stored before the listener hears of it.
 */
public class SignInAPI extends BaseAPI<LoginResponseListener> {
    private final String username;
    private final String password;

    public SignInAPI(Context context, String username, String password) {
        super(context);
        this.username = username;
        this.password = password;
    }

    public void Request() {
        post("signin", "username", username, "password", password);
    }

    @Override
    protected void onSuccess(JSONObject data, String message) {
        // Storing first means a request the listener starts right away already carries the new
        // token, because BaseAPI.post reads the token when it is called.
        UserLogin login = storeLogin(context, data, username, LoginType.NEXT_ID);
        listener.onSuccess(login);
    }

    @Override
    protected void onError(String message, int code) {
        listener.onError(message);
    }

    /**
     * Stores the answer's accessToken and userId with the login type, and gives the login; the
     * answer's username wins over the one typed.
     */
    static UserLogin storeLogin(Context context, JSONObject data, String username, LoginType loginType) {
        // A missing token is stored as an empty string and a missing userId as -1. BaseAPI.post
        // sends no Authorization header for an empty token.
        String accessToken = data.optString("accessToken", "");
        int userId = data.optInt("userId", -1);
        DatabaseHelper database = DatabaseHelper.getInstance(context);
        database.setAccessToken(accessToken);
        database.setUserId(userId);
        database.setLoginType(loginType);
        // For example, typing "alice" with an answer username of "Alice" gives a UserLogin named
        // "Alice". An answer without a username keeps "alice".
        return new UserLogin(userId, accessToken, data.optString("username", username));
    }
}
