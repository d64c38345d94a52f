package com.IxmeRex.sdk_android.dialogs.core;

import android.app.Dialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RelativeLayout;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.helpers.Utilities;

import java.util.Optional;

public class CustomDialog extends Dialog {
    /**
     * A dialog wrapped in the Okami dialog theme.
     */
    public CustomDialog(Context context){
        super(new ContextThemeWrapper(context, R.style.Theme_Okami_Dialog));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (getWindow() != null) {
            // The decor view holds the inflated layout only after super.setContentView, so
            // password toggles are applied here; a dialog without a window skips them.
            Utilities.applyPasswordToggles(getWindow().getDecorView());
        }
    }

    public void showLoadingView(){
        RelativeLayout loadingView = findViewById(R.id.loadingView);
        // Layouts without a loadingView make this and hideLoadingView no-ops.
        Optional.ofNullable(loadingView).ifPresent(loading -> loading.setVisibility(View.VISIBLE));
    }

    public void hideLoadingView(){
        RelativeLayout loadingView = findViewById(R.id.loadingView);
        Optional.ofNullable(loadingView).ifPresent(loading -> loading.setVisibility(View.GONE));
    }
}
