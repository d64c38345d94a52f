/*
 * Robolectric tests of the SDK's account and payment screens: purchase confirmation, the payment
 * method picker, the top-up list, the floating bubble and its account panel, log out, delete, and
 * linking a guest to NextID. The helpers log in with the stored token so the bubble appears, show
 * a dialog and let the main looper run, and open the panel by tapping the bubble. webPayUrl
 * rebuilds from the current token the address the browser should open. Tests click real view ids
 * and wait on text, because balances and server answers arrive asynchronously.
 */
package com.IxmeRex.sdk_android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.helpers.FloatingBubbleView;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.velberel.mu.GameTestBase;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AccountScreensTest extends GameTestBase {
    /** Signs up and logs in with the stored token, which stores the user info and shows the bubble. */
    private UserLogin logIn(String name) throws Exception {
        UserLogin account = signUp(name, "pw");
        requestLogin();
        awaitLogin();
        return account;
    }

    private <T extends Dialog> T show(T dialog) {
        dialog.show();
        // Running the looper after show means layout and posted updates are done before the test
        // reads any view.
        idle();
        return dialog;
    }

    private AccountPanelDialog tapBubble() {
        FloatingBubbleView.find(activity).performClick();
        idle();
        return latestDialog(AccountPanelDialog.class);
    }

    private String webPayUrl() {
        // The token is read at call time, so the address matches whichever account is logged in
        // when the check runs.
        return "https://pay.example/QuickLogin?token=" + DatabaseHelper.getInstance().getAccessToken();
    }

    @Test
    public void purchaseConfirmShowsAccountAndLiveBalance() throws Exception {
        UserLogin account = logIn("buyer");
        buyCoinPack("coin.usd20", "pt-1");
        List<String> answers = new ArrayList<>();
        PurchaseConfirmDialog.OnConfirmListener listener = new PurchaseConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                answers.add("confirm");
            }

            @Override
            public void onCancel() {
                answers.add("cancel");
            }
        };
        PurchaseConfirmDialog confirm = show(new PurchaseConfirmDialog(activity, "s1", "r1", listener));
        // coin.usd20 credits 2,000 coins. The dialog fetches the balance itself and shows it with
        // a thousands separator, hence the wait.
        waitUntil("balance", () -> "2,000".equals(text(confirm, R.id.confirm_coin_balance)));
        assertEquals("buyer", text(confirm, R.id.confirm_username));
        assertEquals("UID: " + account.getUserId(), text(confirm, R.id.confirm_uid));
        // Confirm closes the dialog and calls onConfirm, and the next dialog's cancel calls
        // onCancel, giving the answers in this order.
        click(confirm, R.id.confirm_ok_btn);
        assertFalse(confirm.isShowing());
        click(show(new PurchaseConfirmDialog(activity, "s1", "r1", listener)), R.id.confirm_cancel_btn);
        assertEquals(List.of("confirm", "cancel"), answers);

        // Top-up from the confirm dialog opens TopUpDialog and records s1 and r1 as the SDK's last
        // server and role.
        click(show(new PurchaseConfirmDialog(activity, "s1", "r1", listener)), R.id.confirm_topup_btn);
        latestDialog(TopUpDialog.class);
        assertEquals("s1", GameSDK.getInstance().getLastServerId());
        assertEquals("r1", GameSDK.getInstance().getLastRoleId());
    }

    @Test
    public void paymentMethodPickerRoutesEachChoice() throws Exception {
        // With both methods on the picker appears. km 1.2 puts +20% on web pay, and the Google
        // badge stays hidden.
        Files.writeString(policyFile.toPath(), "payWebpay=true\npayGooglepay=true\nkm=1.2\n");
        GameSDK sdk = GameSDK.getInstance();
        sdk.fetchSdkPolicy();
        waitUntil("pay policy", sdk::shouldShowPaymentMethodPicker);
        signUp("payer", "pw");
        sdk.startTopUpFlow(activity, "s1", "r1");
        PaymentMethodDialog picker = latestDialog(PaymentMethodDialog.class);
        assertEquals("+20%", text(picker, R.id.pay_method_bonus_badge));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.pay_method_bonus_badge).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.pay_method_google_bonus_badge).getVisibility());
        // Web pay opens the browser at the web-pay address built from the current token.
        click(picker, R.id.pay_method_webpay);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(webPayUrl(), browser.getDataString());

        sdk.startTopUpFlow(activity, "s1", "r1");
        // Choosing Google opens the pack list instead of a browser.
        click(latestDialog(PaymentMethodDialog.class), R.id.pay_method_google);
        latestDialog(TopUpDialog.class).dismiss();

        // Clearing earlier launches makes the null check below cover only the cancel path.
        shadowOf(activity).clearNextStartedActivities();
        sdk.startTopUpFlow(activity, "s1", "r1");
        picker = latestDialog(PaymentMethodDialog.class);
        click(picker, R.id.pay_method_cancel_btn);
        assertFalse(picker.isShowing());
        // Cancel only dismisses: no newer dialog is shown and nothing is started.
        assertSame(picker, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void topUpListsPacksWithPlayPriceAndPaysTappedOne() throws Exception {
        // Only coin.usd5 has Play details, so only its button gets a price appended; the first
        // button keeps its bare id.
        BillingClient.setTestProducts(new ProductDetails("coin.usd5", "$4.99", "USD", 4_990_000));
        signUp("topper", "pw");
        GameSDK.getInstance().startTopUpFlow(activity, "s1", "r1");
        TopUpDialog topUp = latestDialog(TopUpDialog.class);
        ViewGroup packs = topUp.findViewById(R.id.topup_container);
        String[] ids = GameSDK.getInstance().getTopupProductIds();
        // One button per product id, in getTopupProductIds order, each tagged with its id.
        assertEquals(ids.length, packs.getChildCount());
        Button usd5 = packs.findViewWithTag("coin.usd5");
        waitUntil("price", () -> "coin.usd5 · $4.99".equals(usd5.getText().toString()));
        assertEquals(ids[0], ((Button) packs.getChildAt(0)).getText().toString());

        // No Play installer is set here, so tapping a pack closes the list and opens web pay, as
        // in BillingTest.
        usd5.performClick();
        idle();
        assertFalse(topUp.isShowing());
        assertEquals(webPayUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void bubbleTapOpensAccountPanel() throws Exception {
        UserLogin account = logIn("hero");
        // coin.usd2 credits 200 and coin.usd5 500 more, so 700 after pause and resume shows the
        // panel fetches the balance again on resume.
        buyCoinPack("coin.usd2", "pt-2");
        AccountPanelDialog panel = tapBubble();
        waitUntil("balance", () -> "200".equals(text(panel, R.id.panel_coin_balance)));
        buyCoinPack("coin.usd5", "pt-5");
        controller.pause().resume();
        waitUntil("balance refreshed on resume", () -> "700".equals(text(panel, R.id.panel_coin_balance)));
        assertEquals("hero", text(panel, R.id.panel_username));
        assertEquals("UID: " + account.getUserId(), text(panel, R.id.panel_uid));

        // Info opens UserInformationDialog over the panel; top-up closes the panel before the pack
        // list opens.
        click(panel, R.id.panel_info_btn);
        waitUntil("info", () -> ShadowDialog.getLatestDialog() instanceof UserInformationDialog);
        assertEquals("Name: hero", text(latestDialog(UserInformationDialog.class), R.id.info_username));
        click(panel, R.id.panel_topup_btn);
        assertFalse(panel.isShowing());
        latestDialog(TopUpDialog.class);
    }

    @Test
    public void bubbleDragsSnapsToEdgeAndDimsWhenIdle() throws Exception {
        logIn("hero");
        FloatingBubbleView bubble = FloatingBubbleView.find(activity);
        int width = activity.getWindow().getDecorView().getWidth();
        long t = SystemClock.uptimeMillis();
        // Down at x 10, then move and up near the right edge: that much movement makes this a
        // drag, not a tap.
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, width - 20, 320, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, width - 20, 320, 0));
        idle();
        assertFalse("a drag is no tap", ShadowDialog.getLatestDialog() instanceof AccountPanelDialog);
        // The snapped edge is saved under "edge" in shared preferences, and this drag stores 1.
        assertEquals(1, activity.getSharedPreferences("okami_bubble", 0).getInt("edge", 0));

        // After four idle seconds the bubble fades to 0.4 alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0.4f, bubble.getAlpha(), 0.01f);
    }

    @Test
    public void bubbleKeepsNoDestroyedActivity() throws Exception {
        WeakReference<Activity> host = destroyedHostOfBubble();
        // Collection can take several rounds, so up to 50 gc calls with 20 ms sleeps are tried
        // before the activity must be gone.
        for (int i = 0; i < 50 && host.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(host.get());
    }

    /** An activity with a bubble, destroyed without detach; its windows close as the system closes them. */
    private static WeakReference<Activity> destroyedHostOfBubble() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // attach is called without a later detach, so only the bubble's own references could keep
        // the destroyed activity alive.
        FloatingBubbleView bubble = FloatingBubbleView.attach(host.get(), null);
        host.pause().stop().destroy();
        host.get().getWindowManager().removeViewImmediate(bubble);
        // Idling four seconds runs delayed work the bubble may have posted, so a queued message is
        // not what holds the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Static, and hands back only a weak reference, so no strong reference to the activity
        // stays in the test's frame.
        return new WeakReference<>(host.get());
    }

    @Test
    public void panelLogOutClearsLoginAndBubble() throws Exception {
        logIn("hero");
        click(tapBubble(), R.id.panel_logout_btn);
        // Log out clears the token and user info, sends one startLogin reply to Unity and removes
        // the bubble.
        assertEquals("", DatabaseHelper.getInstance().getAccessToken());
        assertNull(DatabaseHelper.getInstance().getUserInfo());
        assertEquals(1, replies("startLogin").size());
        assertNull(FloatingBubbleView.find(activity));
    }

    @Test
    public void panelDeleteAsksThenDeletesOnServer() throws Exception {
        logIn("hero");
        AccountPanelDialog panel = tapBubble();
        click(panel, R.id.panel_delete_btn);
        // Confirming the prompt deletes the account on the server, so signing in with the old name
        // and password then fails.
        click(latestDialog(OkamiAlertDialog.class), R.id.alert_positive);
        waitUntil("deleted", () -> !panel.isShowing());
        assertEquals("Wrong username or password", signIn("hero", "pw"));
        assertNull(FloatingBubbleView.find(activity));
    }

    @Test
    public void linkFormLinksGuestToNextId() throws Exception {
        requestLogin();
        // A guest logs in from the login screen; its id is kept to check that linking reuses the
        // same account.
        click(latestDialog(LoginDialog.class), R.id.guest_login_btn);
        int guestId = awaitLogin().getUserId();
        // Logging in again as the guest brings up the link prompt.
        requestLogin();
        waitUntil("link prompt", () -> ShadowDialog.getLatestDialog() instanceof OkamiAlertDialog);
        click(latestDialog(OkamiAlertDialog.class), R.id.alert_positive);
        LinkAccountWithNextIdDialog link = latestDialog(LinkAccountWithNextIdDialog.class);
        type(link, R.id.link_username_input, "linked");
        type(link, R.id.link_password_input, "pw9");
        type(link, R.id.link_confirm_password_input, "pw8");
        click(link, R.id.link_submit_btn);
        EditText confirmation = link.findViewById(R.id.link_confirm_password_input);
        // The mismatch is caught in the form and shown as the confirmation field's error.
        assertEquals("Passwords do not match", String.valueOf(confirmation.getError()));
        settle();

        // Had the mismatch been sent, the server would refuse this second link.
        type(link, R.id.link_confirm_password_input, "pw9");
        click(link, R.id.link_submit_btn);
        waitUntil("linked", () -> !link.isShowing());
        requestLogin();
        awaitLogin();
        // After linking, the stored user info marks the account as linked, and the new name signs
        // in to the guest's id.
        assertTrue(DatabaseHelper.getInstance().getUserInfo().isLinkNextId());
        assertEquals(guestId, ((UserLogin) signIn("linked", "pw9")).getUserId());
    }
}
