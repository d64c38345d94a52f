package com.IxmeRex.sdk_android.models;

/**
 * A completed login: the account id, its access token and its name.
 */
public class UserLogin {
    private final int userId;
    private final String accessToken;
    private final String username;

    public UserLogin(int userId, String accessToken, String username) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.username = username;
    }

    public int getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUsername() {
        return username;
    }
}
