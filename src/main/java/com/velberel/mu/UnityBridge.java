/*
 * Concrete bridge for this game: its constructor maps each Unity method name to a caller object,
 * on top of the shared callers that UnityBridgeBase registers, and onCreate initializes the game
 * SDK. The SDK's auth listener turns each event into one of three results: a login callback, a
 * "startLogin" message back to Unity, or an alert dialog. After init, the bridge sets
 * sdkInitSuccess, which Caller_RequestStart checks before it replies. Activity result, resume and
 * destroy are forwarded to GameSDK.
 */
package com.velberel.mu;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.IxmeRex.sdk_android.AuthCallback;
import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.LoginCallBack;
import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.dialogs.OkamiAlertDialog;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.services.AccountListenerService;
import com.velberel.mu.bridge.Caller_DownloadApkProgress;
import com.velberel.mu.bridge.Caller_GetInAppPrice;
import com.velberel.mu.bridge.Caller_Installer;
import com.velberel.mu.bridge.Caller_Logout;
import com.velberel.mu.bridge.Caller_RequestBalance;
import com.velberel.mu.bridge.Caller_RequestCharge;
import com.velberel.mu.bridge.Caller_RequestCreateRole;
import com.velberel.mu.bridge.Caller_RequestEnterGame;
import com.velberel.mu.bridge.Caller_RequestLevelUp;
import com.velberel.mu.bridge.Caller_RequestLogin;
import com.velberel.mu.bridge.Caller_RequestStart;
import com.velberel.mu.bridge.Caller_UserInfo;
import com.velberel.mu.bridge.UnityBridgeBase;

import org.json.JSONException;
import org.json.JSONObject;

class UnityBridge extends UnityBridgeBase {

    private static final String TAG = "UnityBridge";
    private GameActivity _ac;

    UnityBridge(GameActivity mainActivity) {
        super(mainActivity);

        _ac = mainActivity;

        // These tags are the "method" values that UnityBridgeBase.call looks up. Lookup returns
        // the first component registered with a matching tag and type, so reusing a tag that the
        // base constructor already registered would not override it.
        registerCall("requestStart", new Caller_RequestStart());
        registerCall("requestLogin",new Caller_RequestLogin());
        registerCall("requestInstaller", new Caller_Installer());
        registerCall("requestCreateRole", new Caller_RequestCreateRole());
        registerCall("requestEnterGame", new Caller_RequestEnterGame());
        registerCall("requestLevelUp", new Caller_RequestLevelUp());
        registerCall("requestCharge", new Caller_RequestCharge());
        registerCall("requestBalance", new Caller_RequestBalance());
        registerCall("getInAppPrice",new Caller_GetInAppPrice());
        registerCall("logout",new Caller_Logout());
        registerCall("callUserInfo",new Caller_UserInfo());
        registerCall("callAppDownloadProcess",new Caller_DownloadApkProgress());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initSDK();
    }

    private void initSDK() {
        AccountListenerService.getInstance().setAuthListener(new AuthCallback() {
            @Override
            public void onLoginSuccess(UserLogin data) {
                LoginCallBack handler = AccountListenerService.getInstance().getLoginCallBack();
                // A login success is dropped when no login callback is registered with the account
                // listener service.
                if (handler!=null) {
                    handler.LoginThanhCong(data);
                }
            }

            @Override
            public void onLoginFail(String message) {
            }

            @Override
            public void onLogoutSuccess() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("method", "startLogin");
                    // Logout and account deletion both ask Unity, through the "Call" method on the
                    // UIRoot object, to run "startLogin"; the payload is {"method":"startLogin"}.
                    unitySendMessage("Call", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDeleteAccountSuccess() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("method", "startLogin");
                    unitySendMessage("Call", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPaymentFail(String message) {
                Log.w(TAG, "onPaymentFail: " + message);
                // A null message always shows the failure alert with the default text. A message
                // containing "cancel" in any case, such as "User Cancelled", counts as a user
                // cancel and shows no alert.
                if (message == null || !message.toLowerCase().contains("cancel")) {
                    showPaymentAlert(false, message);
                }
            }

            @Override
            public void onPaymentInit(String message) {
                Log.d(TAG, "onPaymentInit: " + message);
            }

            @Override
            public void onPaymentCompleted(String message) {
                Log.d(TAG, "onPaymentCompleted: " + message);
                showPaymentAlert(true, message);
            }
        });

        GameSDK.getInstance().init(_ac);
        // Set only once init returns without throwing; Caller_RequestStart sends its reply at once
        // only when this is true.
        sdkInitSuccess = true;
    }


    private void showPaymentAlert(boolean isSuccess, String message) {
        // The dialog is built and shown on the UI thread; any exception there is logged and the
        // alert is skipped.
        _ac.runOnUiThread(() -> {
            try {
                OkamiAlertDialog dialog = new OkamiAlertDialog(_ac)
                        .title(isSuccess ? R.string.PAYMENT_SUCCESS_TITLE : R.string.PAYMENT_FAIL_TITLE)
                        .cancellable(false)
                        .positive(android.R.string.ok, null);

                if (isSuccess) {
                    dialog.message(R.string.PAYMENT_SUCCESS_MESSAGE);
                } else {
                    // A failure alert shows the SDK's message when it is non-empty and the default
                    // failure text otherwise; a success alert always uses the fixed success text
                    // and ignores the message.
                    if (message != null && !message.isEmpty()) {
                        dialog.message(message);
                    } else {
                        dialog.message(R.string.PAYMENT_FAIL_MESSAGE);
                    }
                }

                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, "showPaymentAlert failed: " + e.getMessage());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        GameSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        GameSDK.getInstance().onResume();
    }

    @Override
    public void onDestroy() {
        GameSDK.getInstance().onDestroy();
    }
}
