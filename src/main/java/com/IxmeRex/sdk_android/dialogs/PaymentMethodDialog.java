/*
 * Presents a choice between web payment and Google Pay, sized to the screen, and tells the
 * listener which was picked or that the choice was abandoned. Each method button sets methodChosen
 * before dismissing. The dismiss listener therefore reports onCancelled only when no method was
 * picked, whether the dialog closed through the cancel button or the back key. The bonus badges
 * read their percentages from the GameSDK singleton once, when the dialog is created.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;

public class PaymentMethodDialog extends CustomDialog {

    public interface OnMethodSelectedListener {
        void onWebPaySelected();
        void onGooglePaySelected();
        void onCancelled();
    }

    private final OnMethodSelectedListener listener;
    /**
     * Set before dismiss() in each method handler, because the dismiss listener reads it to tell a
     * pick from a cancel.
     */
    private boolean methodChosen = false;

    public PaymentMethodDialog(Context context, OnMethodSelectedListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_payment_method);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics metrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float dp = metrics.density;
            int screenWidth = metrics.widthPixels;
            boolean isLandscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (isLandscape) {
                // In landscape the width is the screen less 80dp, capped at 480dp. For example,
                // density 2 and 2000px wide gives min(1840, 960) = 960px.
                int width = Math.min(screenWidth - (int) (80 * dp), (int) (480 * dp));
                window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                // In portrait the dialog takes 92% of the width, so 1080px gives 993px after
                // truncating 993.6.
                int width = (int) (screenWidth * 0.92f);
                window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }

        // The back key may close the dialog, and the dismiss listener then reports it as a cancel.
        setCancelable(true);

        bindBonusBadge();

        findViewById(R.id.pay_method_webpay).setOnClickListener(v -> {
            methodChosen = true;
            // dismiss() runs first, but its listener already sees methodChosen as true, so only
            // onWebPaySelected is reported.
            dismiss();
            if (listener != null) listener.onWebPaySelected();
        });

        findViewById(R.id.pay_method_google).setOnClickListener(v -> {
            methodChosen = true;
            dismiss();
            if (listener != null) listener.onGooglePaySelected();
        });

        AppCompatButton cancel = findViewById(R.id.pay_method_cancel_btn);
        // No flag is set here, so the dismiss listener is what reports onCancelled.
        cancel.setOnClickListener(v -> dismiss());

        setOnDismissListener(dialog -> {
            if (!methodChosen && listener != null) listener.onCancelled();
        });
    }

    private void bindBonusBadge() {
        GameSDK sdk = GameSDK.getInstance();
        bindBadge(findViewById(R.id.pay_method_bonus_badge), sdk.getWebpayBonusPercent());
        bindBadge(findViewById(R.id.pay_method_google_bonus_badge), sdk.getGooglepayBonusPercent());
    }

    private void bindBadge(TextView badge, int bonusPercent) {
        // A layout without this badge view is skipped rather than failing.
        if (badge == null) return;
        // A zero or negative percent hides the badge, and GONE also frees its space in the layout.
        if (bonusPercent > 0) {
            badge.setText(getContext().getString(R.string.PAY_METHOD_BONUS_BADGE, bonusPercent));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }
}
