/*
 * Base dialog for the SDK's account screens. It applies the dialog theme and attaches password
 * toggles to every layout set through setContentView. It can set up a card-style window, fill a
 * coin balance view from GetCoinAPI, and show or hide a loadingView if the layout has one.
 * setCardContentView must run before the dialog gets content, since it requests a window feature
 * first.
 */
package com.IxmeRex.sdk_android.dialogs.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.apis.GetCoinAPI;
import com.IxmeRex.sdk_android.apis.listener.CoinResponseListener;
import com.IxmeRex.sdk_android.helpers.Utilities;

import java.text.NumberFormat;
import java.util.Locale;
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
        // The toggles are applied to the decor view after inflation, so they can find the views of
        // the new layout.
        if (getWindow() != null) {
            Utilities.applyPasswordToggles(getWindow().getDecorView());
        }
    }

    /**
     * Sets the layout on an untitled, transparent window that is 92% of the screen wide and at
     * most 420dp, as the account dialogs use.
     */
    protected void setCardContentView(int layoutResID) {
        // Android only accepts window features before content is added, so this must precede
        // setContentView or the request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResID);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // For example, a 1080px-wide screen at density 2.625 gives min(993, 1102) = 993px,
            // while a 2560px screen at density 2 gives min(2355, 840) = 840px.
            window.setLayout(Math.min((int) (metrics.widthPixels * 0.92f), (int) (420 * metrics.density)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Shows the server's coin balance in the view, or "--" on error.
     */
    protected void loadCoinBalance(TextView tvCoinBalance) {
        GetCoinAPI api = new GetCoinAPI(getContext());
        api.setListener(new CoinResponseListener() {
            @Override
            public void onSuccess(long coin) {
                // Locale.US keeps the grouping fixed regardless of device locale, so 1234567 shows
                // as "1,234,567".
                tvCoinBalance.setText(NumberFormat.getNumberInstance(Locale.US).format(coin));
            }

            @Override
            public void onError(String message) {
                tvCoinBalance.setText("--");
            }
        });
        // The listener is set first so that the response has a target when it arrives.
        api.Request();
    }

    public void showLoadingView(){
        RelativeLayout loadingView = findViewById(R.id.loadingView);
        // Layouts without a loadingView view make this and hideLoadingView do nothing.
        Optional.ofNullable(loadingView).ifPresent(loading -> loading.setVisibility(View.VISIBLE));
    }

    public void hideLoadingView(){
        RelativeLayout loadingView = findViewById(R.id.loadingView);
        Optional.ofNullable(loadingView).ifPresent(loading -> loading.setVisibility(View.GONE));
    }
}
