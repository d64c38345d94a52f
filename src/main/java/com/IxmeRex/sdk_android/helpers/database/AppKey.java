package com.IxmeRex.sdk_android.helpers.database;

/**
 * Keys of the SDK's stored values.
 */
public enum AppKey {
    ACCESS_TOKEN, REFRESH_TOKEN, USER_ID, LOGIN_TYPE, AUTH, NOTIFY, NEED_VERIFICATION, LANGUAGE
}
