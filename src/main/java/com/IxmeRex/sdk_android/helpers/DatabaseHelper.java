/*
 * Singleton facade over AppPreferencesEnum that stores session data: tokens, user id, login type,
 * user info and a notification list, the last two kept as Gson JSON. getInstance(Context) must run
 * once before the no-argument getInstance, which throws otherwise. The string "{}" marks both JSON
 * keys as empty, and their getters return null for it or for unparseable data. getUserId falls
 * back to the stored user info and caches the id it finds there.
 */
package com.IxmeRex.sdk_android.helpers;

import android.content.Context;

import com.IxmeRex.sdk_android.helpers.database.AppKey;
import com.IxmeRex.sdk_android.helpers.database.AppPreferencesEnum;
import com.IxmeRex.sdk_android.models.Notify;
import com.IxmeRex.sdk_android.models.UserInfo;
import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.util.ArrayList;

public class DatabaseHelper {
    /**
     * Holds the single instance, created by the first getInstance(Context) call.
     */
    private static volatile DatabaseHelper _instance;
    private final AppPreferencesEnum db;

    //--------------------------------------------------------------------------------------------------------UTILITY METHODS---------------------------------------------------------------------------------------------------------
    //singleton pattern
    public static DatabaseHelper getInstance() {
        if (_instance == null) {
            // Thrown when no getInstance(Context) call has created the instance yet.
            throw new IllegalArgumentException("Should use getInstance(Context) at least once before using this method.");
        }
        return _instance;
    }

    public static DatabaseHelper getInstance(Context context) {
        // Only the first context creates the store; contexts passed on later calls are ignored.
        if (_instance == null) {
            _instance = new DatabaseHelper(context);
        }
        return _instance;
    }

    private DatabaseHelper(Context context) {
        this.db = AppPreferencesEnum.getInstance(context);
    }

    //__________________________________________________________________________________________________________FIELD METHODS__________________________________________________________________________________________________________
    public void setAccessToken(String accessToken) {
        this.db.put(AppKey.ACCESS_TOKEN, accessToken);
    }

    public String getAccessToken() {
        // Returns an empty string when no token has been saved.
        return this.db.getString(AppKey.ACCESS_TOKEN, "");
    }

    public void setRefreshToken(String refreshToken) {
        this.db.put(AppKey.REFRESH_TOKEN, refreshToken);
    }

    public String getRefreshToken() {
        return this.db.getString(AppKey.REFRESH_TOKEN, "");
    }

    public void setUserId(int userId) {
        this.db.put(AppKey.USER_ID, userId);
    }

    public int getUserId() {
        int userId = this.db.getInt(AppKey.USER_ID, -1);

        //try to get user id from user info
        if(userId <= 0) {
            userId = -1;
            UserInfo userInfo = getUserInfo();
            if(userInfo != null && userInfo.getUserId() > 0) {
                setUserId(userInfo.getUserId());
                userId = userInfo.getUserId();
            }
        }

        return userId;
    }

    public void clearUserId() {
        // After removal, getUserId falls back to the stored user info again.
        this.db.remove(AppKey.USER_ID);
    }

    public void setLoginType(LoginType loginType) {
        this.db.put(AppKey.LOGIN_TYPE, loginType.toString());
    }

    public LoginType getLoginType() {
        // The type is stored as toString and read back with fromString, so both must round-trip.
        // NEXT_ID is returned when nothing is stored.
        return LoginType.fromString(this.db.getString(AppKey.LOGIN_TYPE, LoginType.NEXT_ID.toString()));
    }

    public void setUserInfo(UserInfo authModel) {
        if(authModel == null) {
            // Null is stored as the "{}" marker, which getUserInfo reads as no user.
            this.db.put(AppKey.AUTH, "{}");
        }
        else {
            // getUserInfo parses this text with Gson, so UserInfo.toString must produce JSON that
            // Gson can read back.
            this.db.put(AppKey.AUTH, authModel.toString());
        }
    }

    public UserInfo getUserInfo() {
        try
        {
            Gson gson = new Gson();
            String json = this.db.getString(AppKey.AUTH, "{}");
            if (json.contentEquals("{}"))
                return null;
            UserInfo model = gson.fromJson(json, UserInfo.class);
            return model;
        }   // try
        catch(Exception e)
        {
            e.printStackTrace();

            // did not read a model
            return null;
        }   // catch
    }

    public void clearUserInfo(){
        // Resets to the empty marker instead of removing the key; getUserInfo returns null either
        // way.
        this.db.put(AppKey.AUTH, "{}");
    }

    public void setNotification(ArrayList<Notify> notification) {
        if(notification == null) {
            // Null is stored as "{}" rather than "[]", so getNotifications returns null. An empty
            // list is stored as "[]" and reads back as an empty list.
            this.db.put(AppKey.NOTIFY, "{}");
        }
        else {
            Gson gson = new Gson();
            this.db.put(AppKey.NOTIFY, gson.toJson(notification));
        }
    }

    public void addNotification(Notify notification) {
        // Read-modify-write of the whole list: if the stored list is absent or unparseable, it is
        // replaced by a list holding only the new item.
        ArrayList<Notify> notifications = getNotifications();

        // A null notification writes nothing.
        if(notification != null) {
            if(notifications ==null) {
                notifications = new ArrayList<>();
            }
            notifications.add(notification);

            Gson gson = new Gson();
            this.db.put(AppKey.NOTIFY, gson.toJson(notifications));
        }
    }

    public ArrayList<Notify> getNotifications() {
        try
        {
            Gson gson = new Gson();
            String json = this.db.getString(AppKey.NOTIFY, "{}");
            if (json.contentEquals("{}"))
                return null;
            // The anonymous TypeToken subclass captures the generic ArrayList<Notify> type, so
            // Gson builds Notify elements.
            ArrayList<Notify> notifications = gson.fromJson(json, new TypeToken<ArrayList<Notify>>(){}.getType());
            return notifications;
        }   // try
        catch(Exception e)
        {
            e.printStackTrace();

            // did not read a notification
            return null;
        }   // catch
    }

    public void clearNotifications(){
        this.db.put(AppKey.NOTIFY, "{}");
    }


    public void setNeedVerification(boolean needVerification) {
        this.db.put(AppKey.NEED_VERIFICATION, needVerification);
    }

    public boolean getNeedVerification() {
        // False when the flag was never set.
        return this.db.getBoolean(AppKey.NEED_VERIFICATION, false);
    }

    public void clearNeedVerification() {
        // Writes false instead of removing the key; readers see the same result as an unset flag.
        this.db.put(AppKey.NEED_VERIFICATION, false);
    }


    //__________________________________________________________________________________________________________HELPER METHODS__________________________________________________________________________________________________________
    public void clearDatabase() {
        this.db.clear();
    }

}
