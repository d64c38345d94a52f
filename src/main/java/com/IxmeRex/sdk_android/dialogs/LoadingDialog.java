/*
 * Sets a full-screen window with no title and a transparent background, then turns on the shared
 * loading view. Because it cannot be cancelled, only the code that showed it can close it.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;

/**
 * Full-screen, not cancelable dialog that shows only the shared loading view.
 */
public class LoadingDialog extends CustomDialog {

    public LoadingDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);

        Window window = getWindow();
        if (window != null) {
            // The transparent, full-size window covers the activity and lets only the loading view
            // show.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
        // Back presses and outside touches do not close it; the owner must call dismiss.
        setCancelable(false);

        // The included loading view starts gone; this dialog exists to show it.
        showLoadingView();
    }
}
