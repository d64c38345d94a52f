/*
 * Robolectric tests of coin top-ups through Play billing. Each test signs up an account, stages a
 * product and a purchase on the test billing client, and triggers the SDK with payment or
 * onResume. It then checks the alert title shown and the balance the server reports. playSells
 * stages the Play side, nextAlertTitle waits for a fresh alert, and coins reads the balance
 * through GetCoinAPI.
 */
package com.IxmeRex.sdk_android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.IxmeRex.sdk_android.apis.GetCoinAPI;
import com.IxmeRex.sdk_android.apis.listener.CoinResponseListener;
import com.IxmeRex.sdk_android.dialogs.OkamiAlertDialog;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.velberel.mu.GameTestBase;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BillingTest extends GameTestBase {

    /** Installs the app from the Play Store and lets Play hold a paid coin.usd5 with the token. */
    private Purchase playSells(String token) throws Exception {
        // Recording the Play Store as installer is what sends payment down the Play route;
        // withoutPlayPaymentOpensWebPay leaves it out and gets the browser instead.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        BillingClient.setTestProducts(new ProductDetails("coin.usd5", "$4.99", "USD", 4_990_000));
        // The same Purchase object is returned so the first test can hand it over again later and
        // check it is not credited twice.
        Purchase purchase = new Purchase(new JSONObject().put("purchaseToken", token)
                .put("productId", "coin.usd5").put("orderId", "GPA.1").put("purchaseState", 0).toString(), "sig");
        BillingClient.setTestPurchase(purchase);
        return purchase;
    }

    /** The stored account's balance on the server. */
    private long coins() throws Exception {
        AtomicReference<Long> balance = new AtomicReference<>();
        GetCoinAPI api = new GetCoinAPI(activity);
        api.setListener(new CoinResponseListener() {
            @Override
            public void onSuccess(long amount) {
                balance.set(amount);
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        });
        api.Request();
        // The balance is held in an AtomicReference because the listener may run on another
        // thread; null means no answer yet.
        waitUntil("balance", () -> balance.get() != null);
        return balance.get();
    }

    /** Waits for a new payment alert after the given dialog and gives its title. */
    private String nextAlertTitle(Dialog previous) throws Exception {
        // Comparing with the previous dialog skips an alert that is still on record from an
        // earlier step; passing null accepts the first alert.
        waitUntil("payment alert", () -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog() instanceof OkamiAlertDialog);
        return text(ShadowDialog.getLatestDialog(), R.id.alert_title);
    }

    @Test
    public void googlePlayTopUpCreditsItsOwnPackWithBonusOnce() throws Exception {
        // km 1.1 adds 10 percent: the pack that credits 500 without a policy in
        // resumePicksUpPurchaseMadeWhileAway credits 550 here. coin.usd20 then adds 2200, making
        // 2750.
        Files.writeString(policyFile.toPath(), "googleWalletKm=1.1\n");
        signUp("hero", "secret1");
        Purchase purchase = playSells("gp-token-1");
        GameSDK.getInstance().payment("coin.usd5", "s1", "r1", "hero");
        assertEquals(activity.getString(R.string.PAYMENT_SUCCESS_TITLE), nextAlertTitle(null));
        assertEquals(550, coins());

        // A coin.usd20 bought while away is picked up after the coin.usd5 order.
        Dialog success = ShadowDialog.getLatestDialog();
        BillingClient.setTestPurchase(new Purchase(new JSONObject().put("purchaseToken", "gp-token-3")
                .put("productId", "coin.usd20").put("purchaseState", 0).toString(), "sig"));
        GameSDK.getInstance().onResume();
        assertEquals(activity.getString(R.string.PAYMENT_SUCCESS_TITLE), nextAlertTitle(success));
        assertEquals(2750, coins());

        // Play hands the first purchase over again.
        success = ShadowDialog.getLatestDialog();
        // The billing test state is reset, then only the original purchase is staged again.
        BillingClient.resetTestState();
        BillingClient.setTestPurchase(purchase);
        GameSDK.getInstance().onResume();
        // The repeated token gets the failure alert and the balance stays at 2750, so this
        // purchase is not credited again.
        assertEquals(activity.getString(R.string.PAYMENT_FAIL_TITLE), nextAlertTitle(success));
        assertEquals(2750, coins());
    }

    @Test
    public void resumePicksUpPurchaseMadeWhileAway() throws Exception {
        signUp("hero", "secret1");
        playSells("gp-token-2");
        // No payment call: onResume alone finds the waiting purchase and credits 500, with no
        // bonus policy written.
        GameSDK.getInstance().onResume();
        assertEquals(activity.getString(R.string.PAYMENT_SUCCESS_TITLE), nextAlertTitle(null));
        assertEquals(500, coins());
    }

    @Test
    public void withoutPlayPaymentOpensWebPay() throws Exception {
        UserLogin user = signUp("hero", "secret1");
        GameSDK.getInstance().payment("coin.usd5", "s1", "r1", "hero");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The web-pay address carries the account's access token as a query parameter.
        assertEquals("https://pay.example/QuickLogin?token=" + user.getAccessToken(), intent.getDataString());
    }
}
