/*
 * Gets the UserInfo that UserInfoAPI has already stored, or an error message.
 */
package com.IxmeRex.sdk_android.apis.listener;

import com.IxmeRex.sdk_android.models.UserInfo;

public interface UserInformationResponseListener {
    void onSuccess(UserInfo userInfo);

    void onError(String message);
}
