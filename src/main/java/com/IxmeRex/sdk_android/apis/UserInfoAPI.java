/*
 * Posts to userinfo, maps the data object to UserInfo with Gson, stores it, then hands it to the
 * listener. A server or network error passes on only its message.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.core.BaseAPI;
import com.IxmeRex.sdk_android.apis.listener.UserInformationResponseListener;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.models.UserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONObject;

/**
 * Fetches the signed-in account. The answer is stored with DatabaseHelper.setUserInfo before the
 * listener hears of it.
 */
public class UserInfoAPI extends BaseAPI<UserInformationResponseListener> {

    public UserInfoAPI(Context context) {
        super(context);
    }

    public void Request() {
        post("userinfo");
    }

    @Override
    protected void onSuccess(JSONObject data, String message) {
        UserInfo userInfo;
        try {
            // Gson maps keys to UserInfo fields by name. Unknown keys are skipped and missing ones
            // keep their defaults.
            userInfo = new Gson().fromJson(data.toString(), UserInfo.class);
        } catch (JsonParseException e) {
            // A malformed answer is reported as an error before anything is stored, so the
            // UserInfo stored earlier stays unchanged.
            listener.onError("Unreadable user info from the server");
            return;
        }
        DatabaseHelper.getInstance(context).setUserInfo(userInfo);
        listener.onSuccess(userInfo);
    }

    @Override
    protected void onError(String message, int code) {
        listener.onError(message);
    }
}
