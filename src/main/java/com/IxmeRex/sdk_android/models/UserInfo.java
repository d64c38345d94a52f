package com.IxmeRex.sdk_android.models;

import com.google.gson.Gson;

/**
 * The signed-in account as the server describes it. toString gives the JSON that
 * DatabaseHelper stores and reads back.
 */
public class UserInfo {
    private int userId;
    private String username;
    private String email;
    private boolean linkNextId;

    public int getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public boolean isLinkNextId() {
        return linkNextId;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
