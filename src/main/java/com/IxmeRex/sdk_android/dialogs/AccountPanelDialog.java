/*
 * Fills the panel from stored name and user id and loads the coin balance into one TextView with
 * loadCoinBalance. Its buttons hand off to GameSDK for top up, account info, logout and deletion.
 * From onCreate until any dismiss, the panel is registered with GameSDK, which may call
 * reloadBalance to reload the balance into that same view. Deletion goes through a confirm dialog
 * first.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.apis.listener.MessageResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.models.UserInfo;

/**
 * The account bubble's panel: stored name, UID and live coin balance, with top up, account
 * info, log out and delete account. While shown, it is a balance-refresh target of the SDK.
 */
public class AccountPanelDialog extends CustomDialog implements GameSDK.BalanceRefreshable {

    /**
     * Kept as an Activity because the top-up flow, the confirm dialog and the toasts need it.
     */
    private final Activity activity;
    /**
     * Bound once in onCreate and reused by every reloadBalance.
     */
    private TextView tvCoinBalance;

    public AccountPanelDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCardContentView(R.layout.dialog_account_panel);
        setCancelable(true);

        // This must be bound before loadCoinBalance, whose callbacks write to it.
        tvCoinBalance = findViewById(R.id.panel_coin_balance);
        bindAccountInfo();
        loadCoinBalance(tvCoinBalance);

        findViewById(R.id.panel_topup_btn).setOnClickListener(v -> {
            // The panel closes first. The top-up flow then reuses the last server and role ids
            // held by the SDK.
            dismiss();
            GameSDK sdk = GameSDK.getInstance();
            sdk.startTopUpFlow(activity, sdk.getLastServerId(), sdk.getLastRoleId());
        });
        // The panel is not dismissed here, unlike the top-up and logout buttons.
        findViewById(R.id.panel_info_btn).setOnClickListener(v -> GameSDK.getInstance().showInfo());
        findViewById(R.id.panel_logout_btn).setOnClickListener(v -> {
            dismiss();
            // Dismissing before logout also drops the balance-refresh registration.
            GameSDK.getInstance().logout();
        });
        findViewById(R.id.panel_delete_btn).setOnClickListener(v -> confirmDeleteAccount());
        findViewById(R.id.panel_close_btn).setOnClickListener(v -> dismiss());

        // Registered on create and cleared on every dismiss, like PurchaseConfirmDialog.
        GameSDK.getInstance().setBalanceRefreshable(this);
        // Every dismiss path unregisters the panel: a button, the back key, an outside touch or a
        // successful delete.
        setOnDismissListener(dialog -> GameSDK.getInstance().clearBalanceRefreshable(this));
    }

    @Override
    public void reloadBalance() {
        // A refresh that arrives after the panel is hidden is ignored.
        if (isShowing()) loadCoinBalance(tvCoinBalance);
    }

    /**
     * With no stored username the name line shows "--".
     */
    private void bindAccountInfo() {
        // Only stored values are shown; nothing is fetched, so the name can lag behind the server
        // until UserInfoAPI stores a newer UserInfo.
        UserInfo info = DatabaseHelper.getInstance().getUserInfo();
        String name = info != null && info.getUsername() != null ? info.getUsername() : "--";
        ((TextView) findViewById(R.id.panel_username)).setText(name);
        ((TextView) findViewById(R.id.panel_uid)).setText(
                getContext().getString(R.string.DLG_UID, String.valueOf(DatabaseHelper.getInstance().getUserId())));
    }

    /**
     * The account is deleted only after the user confirms; success closes the panel.
     */
    private void confirmDeleteAccount() {
        // The confirm dialog runs deleteAccount only from its positive button. The negative button
        // has no action and just closes it.
        new OkamiAlertDialog(activity)
                .title(R.string.DLG_PANEL_DELETE_TITLE)
                .message(R.string.DLG_PANEL_DELETE_MESSAGE)
                .positive(R.string.DLG_PANEL_DELETE_CONFIRM, () ->
                        GameSDK.getInstance().deleteAccount(new MessageResponseListener() {
                            @Override
                            public void onSuccess(String message) {
                                // Closing the panel also unregisters it from balance refreshes.
                                dismiss();
                            }

                            @Override
                            public void onError(String message) {
                                // On failure the panel stays open and shows the server's or
                                // network message.
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }
                        }))
                .negative(android.R.string.cancel, null)
                .show();
    }
}
