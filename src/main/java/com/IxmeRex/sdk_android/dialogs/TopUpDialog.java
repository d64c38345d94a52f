package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.models.UserInfo;
import com.IxmeRex.sdk_android.services.GooglePlayBillingService;

import java.util.Map;

/**
 * Google Play coin packages: one button per top-up product id, labelled with the id and, once
 * Play answers, its price. A tap starts the Play purchase for that product.
 */
public class TopUpDialog extends CustomDialog {
    private static final String TAG = "TopUpDialog";

    private final String serverId;
    private final String roleId;
    private LinearLayout container;

    /**
     * Null ids become "", because the billing service takes non-null values.
     */
    public TopUpDialog(Context context, String serverId, String roleId) {
        super(context);
        this.serverId = serverId == null ? "" : serverId;
        this.roleId = roleId == null ? "" : roleId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCardContentView(R.layout.dialog_topup);
        setCancelable(true);

        container = findViewById(R.id.topup_container);
        String[] productIds = GameSDK.getInstance().getTopupProductIds();
        for (String productId : productIds) {
            Button button = new Button(getContext());
            // The tag is the product id, so showPrices can find each button's price.
            button.setTag(productId);
            button.setAllCaps(false);
            button.setText(productId);
            button.setOnClickListener(v -> buy(productId));
            container.addView(button, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        findViewById(R.id.topup_close_btn).setOnClickListener(v -> dismiss());

        loadPrices(productIds);
    }

    /**
     * Prices arrive only for the products Play knows; on an error every button keeps the bare id.
     */
    private void loadPrices(String[] productIds) {
        GameSDK.getInstance().getInAppAllProductPrices(productIds, new GooglePlayBillingService.AllPricesListener() {
            @Override
            public void onPricesReceived(Map<String, String> prices) {
                // Billing may answer on another thread; the buttons are changed on the main one.
                new Handler(Looper.getMainLooper()).post(() -> showPrices(prices));
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "Top-up prices unavailable: " + error);
            }
        });
    }

    private void showPrices(Map<String, String> prices) {
        for (int i = 0; i < container.getChildCount(); i++) {
            Button button = (Button) container.getChildAt(i);
            String productId = (String) button.getTag();
            String price = prices.get(productId);
            if (price != null) {
                button.setText(getContext().getString(R.string.DLG_TOPUP_ITEM, productId, price));
            }
        }
    }

    /**
     * Pays as the stored user's name, or "" when no user info is stored.
     */
    private void buy(String productId) {
        UserInfo info = DatabaseHelper.getInstance().getUserInfo();
        String username = info != null && info.getUsername() != null ? info.getUsername() : "";
        dismiss();
        GameSDK.getInstance().payment(productId, serverId, roleId, username);
    }
}
