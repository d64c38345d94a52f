package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;

import com.IxmeRex.sdk_android.R;

/**
 * The site's password-reset page in the web view dialog. However it closes, the login screen
 * is shown again, as RegisterDialog's back button does.
 */
public class ForgotPasswordDialog extends QuickLoginWebViewDialog {
    private static final String FORGOT_PASSWORD_URL = "https://pay.example/ForgotPassword?sdk=1";

    public ForgotPasswordDialog(Context context) {
        super(context, FORGOT_PASSWORD_URL);
        setHeaderTitle(R.string.DLG_FORGOT_PASSWORD_TITLE);
        setOnDismissListener(() -> new LoginDialog(context).show());
    }
}
