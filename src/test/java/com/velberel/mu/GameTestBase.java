/*
 * Gives each Robolectric test a running game. startGame clears the SDK's singletons and other
 * state held in static fields, writes a fixed ANDROID_ID, starts SdkServer with an empty policy
 * file from a temporary folder, builds GameActivity and lets its first requests finish; stopServer
 * stops the server after each test. Helpers drive the main looper (idle, waitUntil, settle), read
 * back what Unity received from the Unity log tag, and find and operate the latest dialog. Others
 * call the SDK's login, sign-up, sign-in and payment APIs and turn their listener callbacks into
 * return values by polling.
 */
package com.velberel.mu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.LoginCallBack;
import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.apis.InAppPayCreateAPI;
import com.IxmeRex.sdk_android.apis.InAppPaySuccessAPI;
import com.IxmeRex.sdk_android.apis.SignInAPI;
import com.IxmeRex.sdk_android.apis.SignUpAPI;
import com.IxmeRex.sdk_android.apis.core.BaseAPI;
import com.IxmeRex.sdk_android.apis.listener.LoginResponseListener;
import com.IxmeRex.sdk_android.apis.listener.PaymentInitResponseListener;
import com.IxmeRex.sdk_android.apis.listener.PaymentSuccessResponseListener;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.helpers.database.AppPreferencesEnum;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.IxmeRex.sdk_android.services.AccountListenerService;
import com.IxmeRex.server.SdkServer;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the server stand-in on APP_api_url's port and GameActivity, as the start does, with the
 * SDK's process-wide singletons reset so each test begins on a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Written as ANDROID_ID before the activity is built, so tests can expect it in device-based
     * names and in the requestStart reply.
     */
    protected static final String DEVICE_ID = "a1b2c3d4e5f60718";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected SdkServer server;
    /**
     * Empty when each test starts. Tests write properties into it to change the policy SdkServer
     * serves.
     */
    protected File policyFile;
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;
    /** What requestLogin heard since it was last called: each UserLogin, or each failure message, in order. */
    protected final List<Object> logins = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        // Static fields outlive a test in the same JVM, so the SDK's instances and preferences
        // from the previous test are dropped here.
        resetStatic(GameSDK.class, "instance", null);
        resetStatic(DatabaseHelper.class, "_instance", null);
        Field preferences = AppPreferencesEnum.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(AppPreferencesEnum.INSTANCE, null);
        // Listeners left on AccountListenerService by an earlier test would otherwise hear this
        // test's logins.
        AccountListenerService.getInstance().setAuthListener(null);
        AccountListenerService.getInstance().setLoginCallBack(null);
        // Billing, Firebase and Facebook state is cleared too, so no earlier purchase or signed-in
        // account carries over.
        BillingClient.resetTestState();
        FirebaseAuth.getInstance().signOut();
        AccessToken.setCurrentAccessToken(null);
        // A fixed US locale keeps the screens' default texts in English, which the assertions
        // compare against.
        Locale.setDefault(Locale.US);
        ShadowLog.clear();

        // Written before GameActivity is built, so anything it reads at start sees this id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        policyFile = temp.newFile("sdk-policy.properties");
        // The URL must carry an explicit port, since URI.getPort gives -1 when it has none.
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.APP_api_url)).getPort();
        server = new SdkServer(port, policyFile);
        server.start();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        // Lets init's own server requests (the policy) answer before the test begins.
        settle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Sets a static field, private or not. A wrong name throws NoSuchFieldException, which fails
     * the test setup.
     */
    private static void resetStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one that already holds never
            // sleeps. A timeout fails the test with the description given.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for a while, for answers that should not come. */
    protected static void settle() throws InterruptedException {
        // Thirty passes with 10 ms sleeps, about 300 ms plus looper time, with no early exit. An
        // answer that arrives late in that window is still run.
        for (int i = 0; i < 30; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    /** Whether a log line of the tag starts with the text. */
    protected static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(start));
    }

    /** What Unity received, each as "UIRoot.<method> <text>", in order. */
    protected static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The replies to UIRoot.Call whose method is the given one, in order. */
    protected static List<JSONObject> replies(String method) throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        for (String message : unityMessages()) {
            // Only messages to UIRoot.Call carry a JSON reply. The text after the prefix is
            // parsed, and the reply is kept when its method field equals the one asked for.
            if (message.startsWith("UIRoot.Call ")) {
                JSONObject reply = new JSONObject(message.substring("UIRoot.Call ".length()));
                if (method.equals(reply.optString("method"))) {
                    replies.add(reply);
                }
            }
        }
        return replies;
    }

    /** Waits for the count-th reply to the method and gives it. */
    protected static JSONObject awaitReply(String method, int count) throws Exception {
        waitUntil("reply " + count + " to " + method, () -> {
            try {
                // BooleanSupplier can't throw checked exceptions, so a parse error is rethrown as
                // AssertionError.
                return replies(method).size() >= count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // count starts at 1: awaitReply(m, 2) waits for two replies and gives index 1.
        return replies(method).get(count - 1);
    }

    protected static JSONObject awaitReply(String method) throws Exception {
        return awaitReply(method, 1);
    }

    /** Hands a request to the bridge as Unity does. */
    protected static void call(String json) throws Exception {
        GameActivity.getBridge().call(new JSONObject(json));
    }

    /** Hands a request to the bridge and gives the dialog of the type that it shows. */
    protected static <T extends Dialog> T callForDialog(String json, Class<T> type) throws Exception {
        call(json);
        // Runs what the call posted, so a dialog it shows is the latest one before latestDialog
        // checks it.
        idle();
        return latestDialog(type);
    }

    /** Whether the latest dialog is a showing one of the type. */
    protected static boolean isShowing(Class<?> type) {
        // Only the latest dialog is looked at; an older showing dialog of the type doesn't count.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return type.isInstance(dialog) && dialog.isShowing();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Dialog> T latestDialog(Class<T> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails, naming the actual latest dialog, unless it is a showing one of the type, so the
        // unchecked cast below only runs on a match.
        assertTrue("showing dialog is " + dialog, isShowing(type));
        return (T) dialog;
    }

    /** Taps the dialog's view and runs what that posts. */
    protected static void click(Dialog dialog, int id) {
        // A missing id gives null here, and the click throws NullPointerException.
        dialog.findViewById(id).performClick();
        idle();
    }

    /** The text of the dialog's view. */
    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Types the text into the dialog's view. */
    protected static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** Asks for a login as the game does: a stored token is checked, else the login screen opens. */
    protected void requestLogin() {
        logins.clear();
        // Successes and failures go into one list in the order they arrive. awaitLogin later picks
        // the first UserLogin from it, skipping failure messages.
        GameSDK.getInstance().loginCallBack(new LoginCallBack() {
            @Override
            public void LoginThanhCong(UserLogin userLogin) {
                logins.add(userLogin);
            }

            @Override
            public void LoginThatBai(String message) {
                logins.add(message);
            }
        });
        idle();
    }

    /** Waits until requestLogin hears of a success and gives it. */
    protected UserLogin awaitLogin() throws InterruptedException {
        waitUntil("login", () -> logins.stream().anyMatch(UserLogin.class::isInstance));
        // Failure messages before the success are skipped, and if there are two successes the
        // first one is returned.
        return (UserLogin) logins.stream().filter(UserLogin.class::isInstance).findFirst().get();
    }

    /** Creates a NextID account on the server and stores its login, as a sign-up does. */
    protected UserLogin signUp(String name, String password) throws Exception {
        // The password is passed as its own confirmation, and the email is the name at a fixed
        // test domain.
        SignUpAPI api = new SignUpAPI(activity, name, password, password, LoginType.NEXT_ID, "", name + "@mail.test");
        Object answer = loginAnswer(api, api::Request);
        // An error message instead of a UserLogin fails the test and shows that message.
        assertTrue("sign-up failed: " + answer, answer instanceof UserLogin);
        return (UserLogin) answer;
    }

    /** SignUpAPI's answer: the UserLogin, or the error message. */
    protected Object signUp(String name, String password, String confirm, LoginType type) throws Exception {
        // Unlike the other signUp, the email is empty, and the confirmation and login type come
        // from the caller, so a test can read the error text for other input.
        SignUpAPI api = new SignUpAPI(activity, name, password, confirm, type, "", "");
        return loginAnswer(api, api::Request);
    }

    /** SignInAPI's answer: the UserLogin, or the server's error text. */
    protected Object signIn(String name, String password) throws Exception {
        SignInAPI api = new SignInAPI(activity, name, password);
        return loginAnswer(api, api::Request);
    }

    /** Sets a listener on the API, sends its request and gives the answer: the UserLogin, or the error text. */
    private static Object loginAnswer(BaseAPI<LoginResponseListener> api, Runnable request) throws Exception {
        // Carries the answer from the listener to the waiting loop. null means no answer yet, so
        // waitUntil polls until either callback has set it.
        AtomicReference<Object> result = new AtomicReference<>();
        api.setListener(new LoginResponseListener() {
            @Override
            public void onSuccess(UserLogin userLogin) {
                result.set(userLogin);
            }

            @Override
            public void onError(String message) {
                result.set(message);
            }
        });
        // The request is sent on the test thread. waitUntil then runs the looper, so a listener
        // posted there can fire.
        request.run();
        waitUntil("login answer", () -> result.get() != null);
        return result.get();
    }

    /** Buys a coin pack for the stored account through the server's in-app order. */
    protected void buyCoinPack(String productId, String purchaseToken) throws Exception {
        // Stays null until an answer comes: "ok" on success, otherwise the error text or the
        // exception's text.
        AtomicReference<String> done = new AtomicReference<>();
        InAppPayCreateAPI create = new InAppPayCreateAPI(activity, productId, "role1", "s1", "hero");
        create.setListener(new PaymentInitResponseListener() {
            @Override
            public void onSuccess(int verifyOrderId, String orderId) {
                try {
                    // The Purchase is built from JSON holding the purchase token and product id,
                    // with a fixed signature, in place of one from the billing library.
                    Purchase purchase = new Purchase(new JSONObject().put("purchaseToken", purchaseToken)
                            .put("productId", productId).toString(), "sig");
                    // The success call needs the verifyOrderId from the create answer, so it can
                    // only be sent from inside this listener.
                    InAppPaySuccessAPI success = new InAppPaySuccessAPI(activity, verifyOrderId, productId,
                            purchase, "hero", "role1", "s1");
                    success.setListener(new PaymentSuccessResponseListener() {
                        @Override
                        public void onSuccess(String message) {
                            done.set("ok");
                        }

                        @Override
                        public void onError(String message) {
                            done.set(message);
                        }
                    });
                    success.Request();
                } catch (Exception e) {
                    // Records an exception from building the purchase as the answer, so the wait
                    // below ends instead of timing out.
                    done.set(e.toString());
                }
            }

            @Override
            public void onError(String message) {
                done.set(message);
            }
        });
        create.Request();
        waitUntil("coin pack", () -> done.get() != null);
        // Any answer other than "ok" fails the test with that text.
        assertTrue("coin pack failed: " + done.get(), "ok".equals(done.get()));
    }
}
