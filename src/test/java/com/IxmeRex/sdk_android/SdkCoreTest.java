/*
 * Robolectric tests of the GameSDK core across its subsystems: stored-token login with its toast
 * and floating bubble, the guest link prompt, sign-up failures, account deletion, server policy,
 * stored user id and language, event routing to trackers, remote config, coin spending and push
 * notifications. The tests drive the GameSDK and DatabaseHelper singletons and observe the results
 * through Robolectric shadows for toasts, dialogs, logs and notifications. Several checks match
 * exact log lines, so the text a tracker logs is part of what is tested.
 */
package com.IxmeRex.sdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.IxmeRex.sdk_android.apis.listener.MessageResponseListener;
import com.IxmeRex.sdk_android.dialogs.OkamiAlertDialog;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.helpers.FloatingBubbleView;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.IxmeRex.sdk_android.models.UserInfo;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.models.enums.Language;
import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.IxmeRex.sdk_android.services.PushNotificationService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.velberel.mu.GameActivity;
import com.velberel.mu.GameTestBase;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class SdkCoreTest extends GameTestBase {
    /** Asks for a login with the stored token; gives the first answer: the UserLogin, or the message. */
    private Object autoLogin() throws Exception {
        requestLogin();
        waitUntil("login callback", () -> !logins.isEmpty());
        // idle lets main-thread work queued by the login finish, so callers can check toasts,
        // dialogs and the bubble right after.
        idle();
        return logins.get(0);
    }

    @Test
    public void storedTokenLogsInWithWelcomeAndBubble() throws Exception {
        UserLogin user = signUp("hero", "secret1");
        UserLogin login = (UserLogin) autoLogin();
        assertEquals(user.getUserId(), login.getUserId());
        assertEquals("hero", login.getUsername());
        assertEquals("Welcome back, hero!", ShadowToast.getTextOfLatestToast());
        assertNotNull(FloatingBubbleView.find(activity));
        // A NextID account is linked already: no prompt.
        assertFalse(ShadowDialog.getLatestDialog() instanceof OkamiAlertDialog);

        // After the game restarts in a new activity, the bubble comes on that one.
        controller.pause().stop().destroy();
        // The old activity is destroyed first. The bubble turning up on the new one shows the SDK
        // follows the current activity instead of keeping the first.
        GameActivity restarted = Robolectric.buildActivity(GameActivity.class).setup().get();
        autoLogin();
        assertNotNull(FloatingBubbleView.find(restarted));
    }

    @Test
    public void guestAutoLoginAsksToLinkNextId() throws Exception {
        // The four-argument signUp takes a confirmation password and a login type; QUICK makes the
        // guest account.
        assertTrue(signUp("guest-7", "pw7", "pw7", LoginType.QUICK) instanceof UserLogin);
        autoLogin();
        // A guest account gets the link prompt on auto-login, unlike the NextID account in the
        // previous test.
        assertEquals(activity.getString(R.string.APP_ask_link_nextId_title),
                text(latestDialog(OkamiAlertDialog.class), R.id.alert_title));
    }

    @Test
    public void signUpErrorsKeepTheStoredLogin() throws Exception {
        UserLogin user = signUp("hero", "secret1");
        // Three failures, each for its own reason: a taken name, an empty name and a mismatched
        // confirmation. Each returns the error message as a String instead of a UserLogin.
        assertTrue(signUp("hero", "other2", "other2", LoginType.NEXT_ID) instanceof String);
        assertTrue(signUp("", "other2", "other2", LoginType.NEXT_ID) instanceof String);
        assertTrue(signUp("newbie", "other2", "other3", LoginType.NEXT_ID) instanceof String);
        // None of the failed sign-ups replaced the first account's stored token.
        assertEquals(user.getAccessToken(), DatabaseHelper.getInstance().getAccessToken());
    }

    @Test
    public void deleteAccountClearsLoginAndTellsUnity() throws Exception {
        UserLogin user = signUp("hero", "secret1");
        AtomicReference<String> deleted = new AtomicReference<>();
        // Success and error both land in one reference, with errors prefixed, so a single wait
        // covers both answers.
        GameSDK.getInstance().deleteAccount(new MessageResponseListener() {
            @Override
            public void onSuccess(String message) {
                deleted.set(message);
            }

            @Override
            public void onError(String message) {
                deleted.set("error " + message);
            }
        });
        waitUntil("delete answer", () -> deleted.get() != null);
        assertFalse(deleted.get().startsWith("error"));
        // After deletion the stored token is the empty string and the user id falls back to -1.
        assertEquals("", DatabaseHelper.getInstance().getAccessToken());
        assertEquals(-1, DatabaseHelper.getInstance().getUserId());
        idle();
        // The SDK then sends startLogin to Unity through UIRoot's Call, the same channel
        // UnityNotifier uses.
        assertTrue(unityMessages().contains("UIRoot.Call {\"method\":\"startLogin\"}"));

        // Putting the old token back checks the deletion happened on the server as well:
        // auto-login with it now answers with an error message.
        DatabaseHelper.getInstance().setAccessToken(user.getAccessToken());
        assertTrue("old token still works", autoLogin() instanceof String);
    }

    @Test
    public void policyFromServerIsApplied() throws Exception {
        signUp("hero", "secret1");
        GameSDK sdk = GameSDK.getInstance();
        sdk.showFloatingBubble();
        idle();
        assertNotNull(FloatingBubbleView.find(activity));
        try (FileWriter out = new FileWriter(policyFile)) {
            // Each key is checked below. km 1.2 gives a 20 percent web-pay bonus, and with Google
            // Pay off the payment method picker is not shown.
            out.write("allowGuest=false\nregisterViaWebview=true\npayWebpay=true\npayGooglepay=false\n"
                    + "km=1.2\nphoneNumberVerify=true\ndisplayBubbleAvatar=false\n");
        }
        sdk.fetchSdkPolicy();
        waitUntil("policy", () -> !sdk.policyAllowGuest);
        assertTrue(sdk.policyRegisterViaWebview);
        assertTrue(sdk.payWebpayEnabled);
        assertFalse(sdk.payGooglepayEnabled);
        assertEquals(20, sdk.getWebpayBonusPercent());
        assertFalse(sdk.shouldShowPaymentMethodPicker());
        assertTrue(sdk.isPhoneVerifyEnabled());
        assertFalse(sdk.policyBubbleEnabled);
        // idle lets the bubble removal run; displayBubbleAvatar=false takes down the bubble
        // already on screen.
        idle();
        assertNull(FloatingBubbleView.find(activity));

        // Calling applyPayConfig directly overrides the fetched policy, and these arguments turn
        // Google Pay back on.
        sdk.applyPayConfig(false, false, 1f, 1f);
        assertTrue(sdk.payGooglepayEnabled);
    }

    @Test
    public void userIdFallsBackToStoredUserInfo() {
        DatabaseHelper db = DatabaseHelper.getInstance();
        // Clearing the database removes the stored login, so -1 is the value for no user. The id
        // then comes from the stored UserInfo alone.
        db.clearDatabase();
        assertEquals(-1, db.getUserId());
        db.setUserInfo(new Gson().fromJson("{\"userId\":42}", UserInfo.class));
        assertEquals(42, db.getUserId());
    }

    @Test
    public void languageIsTheDeviceOneUntilChosen() {
        DatabaseHelper.getInstance().clearDatabase();
        // With no language stored, the default Locale decides, and Thai maps to Language.THAI.
        Locale.setDefault(new Locale("th"));
        assertEquals(Language.THAI, Utilities.getLanguageCode());

        // Once setLocale stores a choice, changing the device locale no longer matters, and string
        // resources load in Vietnamese.
        Utilities.setLocale(activity, Language.VIETNAMESE);
        Locale.setDefault(Locale.US);
        assertEquals(Language.VIETNAMESE, Utilities.getLanguageCode());
        assertEquals("vi", GameSDK.getInstance().getDeviceLanguage());
        assertEquals("Đăng nhập", activity.getString(R.string.SIGN_IN));
    }

    @Test
    public void topupIdsAndAdjustOnlyEvents() {
        // The top-up product ids come back in exactly this order.
        assertEquals(Arrays.asList("coin.usd2", "coin.usd5", "coin.usd20", "coin.usd50", "coin.usd100",
                "coin.usd200"), Arrays.asList(GameSDK.getInstance().getTopupProductIds()));

        ShadowLog.clear();
        // Routing depends on the event name: empty_event reaches Adjust with its token and logs
        // nothing for Firebase Analytics, while tutorial_done does reach Firebase.
        GameSDK.getInstance().trackEvent("{\"event\":\"empty_event\"}");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
        assertTrue(logged("Adjust", "trackEvent token=abc999 "));
        GameSDK.getInstance().trackEvent("{\"event\":\"tutorial_done\"}");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("tutorial_done"));
    }

    @Test
    public void remoteConfigFileStartsTrackersAndRefreshReloadsAdjustTokens() throws Exception {
        File config = temp.newFile("remote-config.properties");
        String key = "com_galvilia_kytichmoa_";
        String values = key + "tiktok_enabled=true\n" + key + "adjust_enabled=true\n"
                + key + "adjust_app_token=test0token\n" + key + "adjust_event_tokens={\"create_role\":\"%s\"}\n";
        // %s is the Adjust token for create_role. The file is written first with role01 and later
        // rewritten with role02.
        Files.writeString(config.toPath(), String.format(values, "role01"));
        String role = "{\"upload_type\":\"create_role\",\"user_name\":\"Knight\",\"user_id\":\"r7\",\"area\":\"s2\"}";
        System.setProperty("firebase.remoteconfig.file", config.getPath());
        try {
            // The activity is built after the property is set, so its startup reads this file.
            Robolectric.buildActivity(GameActivity.class).setup();
            settle();
            assertTrue(GameSDK.getInstance().isTikTokReady());
            assertTrue(logged("Adjust", "initSdk appToken=test0token "));
            GameSDK.getInstance().trackEventRole(role);
            assertTrue(logged("Adjust", "trackEvent token=role01 "));

            Files.writeString(config.toPath(), String.format(values, "role02"));
            // After the refresh the next role event uses role02, so Adjust tokens are read again
            // and not kept from startup.
            GameSDK.getInstance().forceRefreshRemoteConfig();
            idle();
            GameSDK.getInstance().trackEventRole(role);
            assertTrue(logged("Adjust", "trackEvent token=role02 "));
        } finally {
            System.clearProperty("firebase.remoteconfig.file");
        }
    }

    @Test
    public void sdkLoginIsTrackedAndDestroyRemovesBubble() throws Exception {
        signUp("hero", "secret1");
        GameSDK.getInstance().login();
        // Waiting on the log line confirms the login was reported to Firebase Analytics before the
        // bubble is checked.
        waitUntil("login event", () -> logged("FirebaseAnalytics", "login "));
        idle();
        assertNotNull(FloatingBubbleView.find(activity));
        // Destroying the activity has to take the bubble down with it.
        controller.pause().stop().destroy();
        idle();
        assertNull(FloatingBubbleView.find(activity));
    }

    @Test
    public void payGameSpendsCoinsAndPurchaseIsTracked() throws Exception {
        signUp("hero", "secret1");
        buyCoinPack("coin.usd5", "pt-5");
        // Paying 300 coins out of the 500 from coin.usd5 leaves 200, which the balance log line
        // then reports.
        GameSDK.getInstance().payGame("300", "c1", "r1", "s1", "gem.pack.300");
        waitUntil("payment", () -> logged("GameSDK", "Payment successful"));
        GameSDK.getInstance().getCoinBalance("c1", "hero");
        waitUntil("balance", () -> logged("GameSDK", "Coin balance retrieved successfully: 200"));

        // A single purchase call is logged by both AppEventsLogger and FirebaseAnalytics.
        GameSDK.getInstance().trackEventPurchase("{\"event\":\"purchase\"}", "1001", "r1", "s1", "10", "5",
                "USD", "coin.usd5", "coin", "IAP1");
        assertTrue(logged("AppEventsLogger", "purchase 5 USD"));
        assertTrue(logged("FirebaseAnalytics", "purchase "));
    }

    @Test
    public void pushWithNotificationPartIsPosted() {
        PushNotificationService service = Robolectric.setupService(PushNotificationService.class);
        ShadowNotificationManager manager = shadowOf(service.getSystemService(NotificationManager.class));
        // A data-only message, with no title or body, posts nothing; only a message with a
        // notification part is shown.
        service.onMessageReceived(new RemoteMessage("fcm", Map.of("k", "v"), null, null));
        assertEquals(0, manager.size());

        service.onMessageReceived(new RemoteMessage("fcm", null, "Event", "Double coins today"));
        List<Notification> posted = manager.getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Event", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double coins today", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
