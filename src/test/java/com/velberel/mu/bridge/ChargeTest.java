/*
 * Drives requestCharge through the bridge and checks its reply codes: 1 for a missing token or
 * product, 0 after confirming, 201 when coins run short, and -1 on cancel. Later awaits pass the
 * running reply count.
 */
package com.velberel.mu.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.dialogs.OkamiAlertDialog;
import com.IxmeRex.sdk_android.dialogs.PurchaseConfirmDialog;
import com.velberel.mu.GameTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** requestCharge: the confirm dialog, then a coin payment on the server. */
public class ChargeTest extends GameTestBase {
    /**
     * Carries every field a charge needs, so the first refusal comes only from having no signed-up
     * token.
     */
    private static final String CHARGE =
            "{\"method\":\"requestCharge\",\"roleId\":\"r7\",\"serverId\":\"s2\",\"productId\":\"gem.pack.60\"}";

    @Test
    public void chargeRefusesMissingTokenAndFields() throws Exception {
        call(CHARGE);
        assertEquals(1, awaitReply("requestCharge").getInt("code"));
        signUp("hero", "secret1");
        call("{\"method\":\"requestCharge\",\"roleId\":\"r7\",\"serverId\":\"s2\"}");
        assertEquals(1, awaitReply("requestCharge", 2).getInt("code"));
        // Neither refusal opens a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void confirmPaysWithCoinsOffersTopUpWhenShortAndCancelReplies() throws Exception {
        signUp("hero", "secret1");
        buyCoinPack("coin.usd1", "tok-1");

        PurchaseConfirmDialog confirm = callForDialog(CHARGE, PurchaseConfirmDialog.class);
        // The dialog fills in its balance asynchronously, so the click waits for it; the 100 coins
        // come from the coin.usd1 pack.
        waitUntil("balance", () -> "100".equals(text(confirm, R.id.confirm_coin_balance)));
        click(confirm, R.id.confirm_ok_btn);
        assertEquals(0, awaitReply("requestCharge").getInt("code"));
        assertAlert("Payment successful");

        click(callForDialog(CHARGE, PurchaseConfirmDialog.class), R.id.confirm_ok_btn);
        // The first payment left too few coins for another pack, so the server answers 201.
        assertEquals(201, awaitReply("requestCharge", 2).getInt("code"));
        assertAlert("Not enough coins");

        click(callForDialog(CHARGE, PurchaseConfirmDialog.class), R.id.confirm_cancel_btn);
        assertEquals(-1, awaitReply("requestCharge", 3).getInt("code"));
    }

    private static void assertAlert(String title) {
        // idle() lets the alert be shown before the latest dialog is read.
        idle();
        assertEquals(title, text(latestDialog(OkamiAlertDialog.class), R.id.alert_title));
    }
}
