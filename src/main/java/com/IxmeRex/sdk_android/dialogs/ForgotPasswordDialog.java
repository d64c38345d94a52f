/*
 * Loads a fixed reset page in QuickLoginWebViewDialog under its own header title. The dismiss
 * callback is set in the constructor, so it is in place before the dialog is shown.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.R;

/**
 * The site's password-reset page in the web view dialog. However it closes, the login screen
 * is shown again through GameSDK.login, so Google and Facebook results still reach it.
 */
public class ForgotPasswordDialog extends QuickLoginWebViewDialog {
    private static final String FORGOT_PASSWORD_URL = "https://pay.example/ForgotPassword?sdk=1";

    public ForgotPasswordDialog(Context context) {
        super(context, FORGOT_PASSWORD_URL);
        setHeaderTitle(R.string.DLG_FORGOT_PASSWORD_TITLE);
        setOnDismissListener(() -> GameSDK.getInstance().login());
    }
}
