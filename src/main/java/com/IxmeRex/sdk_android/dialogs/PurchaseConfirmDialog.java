/*
 * Asks the user to confirm a purchase, showing the signed-in account and a coin balance, and
 * offers a top-up flow before they decide. While open, the dialog registers itself with the
 * GameSDK singleton as the balance refresh target, so reloadBalance can redraw the balance later.
 * That registration is undone in the dismiss listener. The back key can't close the dialog; only
 * the two buttons do, each dismissing before calling the listener.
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
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.models.UserInfo;

public class PurchaseConfirmDialog extends CustomDialog implements GameSDK.BalanceRefreshable {

    public interface OnConfirmListener {
        void onConfirm();
        void onCancel();
    }

    private TextView tvCoinBalance;
    private final OnConfirmListener listener;
    private final String gameServerId;
    private final String gamePlayerId;

    public PurchaseConfirmDialog(Context context, OnConfirmListener listener) {
        // The short constructor passes empty ids, and those empty ids are what the top-up flow
        // later receives.
        this(context, "", "", listener);
    }

    public PurchaseConfirmDialog(Context context, String gameServerId, String gamePlayerId, OnConfirmListener listener) {
        super(context);
        // Null ids become empty strings, so startTopUpFlow is never handed null.
        this.gameServerId = gameServerId == null ? "" : gameServerId;
        this.gamePlayerId = gamePlayerId == null ? "" : gamePlayerId;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_purchase_confirm);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics metrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float dp = metrics.density;
            int screenWidth = metrics.widthPixels;
            boolean isLandscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (isLandscape) {
                int width = Math.min(screenWidth - (int) (80 * dp), (int) (480 * dp));
                window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                int width = (int) (screenWidth * 0.92f);
                window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }

        // Not cancellable, so the dialog can't close without either onConfirm or onCancel being
        // called.
        setCancelable(false);

        tvCoinBalance = findViewById(R.id.confirm_coin_balance);

        bindAccountInfo();
        // The balance text is filled once here, and again on each reloadBalance while the dialog
        // shows.
        loadCoinBalance(tvCoinBalance);

        AppCompatButton cancelBtn = findViewById(R.id.confirm_cancel_btn);
        AppCompatButton okBtn = findViewById(R.id.confirm_ok_btn);

        cancelBtn.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onCancel();
        });

        okBtn.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onConfirm();
        });

        bindTopUpButton();

        // Registered only after tvCoinBalance is assigned, so a refresh arriving right away finds
        // the view bound.
        GameSDK.getInstance().setBalanceRefreshable(this);
        // Undoes the registration above whenever the dialog closes, whichever button closed it.
        setOnDismissListener(dialog -> GameSDK.getInstance().clearBalanceRefreshable(this));
    }

    @Override
    public void reloadBalance() {
        // The isShowing check skips refresh requests that arrive while the dialog is not on
        // screen.
        if (isShowing()) loadCoinBalance(tvCoinBalance);
    }

    private void bindTopUpButton() {
        View btn = findViewById(R.id.confirm_topup_btn);
        if (btn == null) return;
        // Starting a top-up leaves this dialog open, and passes along the ids given to the
        // constructor.
        btn.setOnClickListener(v ->
                GameSDK.getInstance().startTopUpFlow(getContext(), gameServerId, gamePlayerId));
    }

    private void bindAccountInfo() {
        TextView tvUsername = findViewById(R.id.confirm_username);
        TextView tvUid = findViewById(R.id.confirm_uid);

        UserInfo info = DatabaseHelper.getInstance().getUserInfo();
        int uid = DatabaseHelper.getInstance().getUserId();

        // Without a stored username, the name line falls back to the UID, so both lines then show
        // the same "UID: n" text.
        if (info != null && info.getUsername() != null) {
            tvUsername.setText(info.getUsername());
        } else {
            tvUsername.setText("UID: " + uid);
        }
        tvUid.setText("UID: " + uid);
    }
}
