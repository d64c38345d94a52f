/*
 * Tests the Unity-facing bridge end to end. Each test sends a JSON call that names a method, then
 * checks the result: the reply that returns as a Unity message, or the dialog, intent, log line or
 * toast the call leaves behind. The GameTestBase helpers share one activity and one list of Unity
 * messages, so replies for the same method pile up within a test. For that reason a later
 * awaitReply passes how many replies of that method it expects by then. Server-backed calls need
 * signUp first so that a token is stored, and the download test serves its files from a local
 * HttpServer.
 */
package com.velberel.mu.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.dialogs.LoginDialog;
import com.IxmeRex.sdk_android.dialogs.OkamiAlertDialog;
import com.IxmeRex.sdk_android.dialogs.UserInformationDialog;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.sun.net.httpserver.HttpServer;
import com.velberel.mu.GameActivity;
import com.velberel.mu.GameTestBase;
import com.velberel.mu.error.GlobalUnCaughtErrorHandler;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The bridge's tags as Unity calls them through GameActivity.getBridge(). */
public class BridgeCallsTest extends GameTestBase {

    /** Answers the activity's pending permission request as the system does. */
    private void answerPermissionRequest(int result) {
        // Robolectric records a permission request as an intent started for result that carries
        // the permission names, so the test answers that same intent.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Every name gets the same result; for example, two names answered with PERMISSION_DENIED
        // give {-1, -1}.
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // RESULT_OK plus the names and results extras is the shape of the platform's permission
        // answer, and it reaches the activity's permission result handling.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /**
     * With no stored user, requestLogin shows the login dialog rather than replying; dismissing
     * the dialog leaves a clean state for the later isShowing check.
     */
    @Test
    public void requestLoginOpensDialogOrRepliesWithStoredUser() throws Exception {
        call("{\"method\":\"requestLogin\"}");
        waitUntil("login dialog", () -> isShowing(LoginDialog.class));
        latestDialog(LoginDialog.class).dismiss();

        UserLogin user = signUp("hero", "secret1");
        // Now that a signed-up user is stored, the same call replies with code 0 and that user's
        // id, token and name.
        call("{\"method\":\"requestLogin\"}");
        JSONObject reply = awaitReply("requestLogin");
        assertEquals(0, reply.getInt("code"));
        assertEquals(user.getUserId(), reply.getInt("userId"));
        assertEquals(user.getAccessToken(), reply.getString("token"));
        assertEquals("hero", reply.getString("username"));

        // Replacing the stored token with one the sign-up never issued makes the second
        // requestLogin reply carry code 1 and reopens the dialog.
        DatabaseHelper.getInstance().setAccessToken("expired");
        call("{\"method\":\"requestLogin\"}");
        assertEquals(1, awaitReply("requestLogin", 2).getInt("code"));
        waitUntil("login dialog again", () -> isShowing(LoginDialog.class));
    }

    @Test
    public void requestBalanceRepliesServerCoins() throws Exception {
        signUp("hero", "secret1");
        // The balance assertion relies on the coin.usd2 pack crediting 200 coins on the server.
        buyCoinPack("coin.usd2", "tok-1");
        call("{\"method\":\"requestBalance\"}");
        assertEquals(200, awaitReply("requestBalance").getLong("balance"));
    }

    @Test
    public void getInAppPriceRepliesPlayPrice() throws Exception {
        // No Play product is registered yet, so the price lookup replies with code 1.
        call("{\"method\":\"getInAppPrice\",\"productId\":\"coin.usd5\"}");
        assertEquals(1, awaitReply("getInAppPrice").getInt("code"));

        // 4.99 USD is 4,990,000 micros at one million micros per unit; registering the product
        // lets the second lookup reply with code 0.
        BillingClient.setTestProducts(new ProductDetails("coin.usd5", "$4.99", "USD", 4_990_000L));
        call("{\"method\":\"getInAppPrice\",\"productId\":\"coin.usd5\"}");
        JSONObject reply = awaitReply("getInAppPrice", 2);
        assertEquals(0, reply.getInt("code"));
        assertEquals("$4.99", reply.getString("price"));
        assertEquals("USD", reply.getString("currency"));
        assertEquals(4_990_000L, reply.getLong("micros"));
    }

    @Test
    public void logoutTellsUnityToStartLogin() throws Exception {
        signUp("hero", "secret1");
        call("{\"method\":\"logout\"}");
        // The effect of logout shows as a startLogin call sent to UIRoot, and the stored access
        // token is cleared to an empty string.
        waitUntil("startLogin", () -> unityMessages().contains("UIRoot.Call {\"method\":\"startLogin\"}"));
        assertEquals("", DatabaseHelper.getInstance().getAccessToken());
    }

    @Test
    public void callUserInfoShowsTheUser() throws Exception {
        signUp("hero", "secret1");
        call("{\"method\":\"callUserInfo\"}");
        waitUntil("info dialog", () -> isShowing(UserInformationDialog.class));
        assertEquals("Name: hero", text(latestDialog(UserInformationDialog.class), R.id.info_username));
    }

    @Test
    public void roleCallsTrackTheirEvents() throws Exception {
        // Shared tail of the three role calls; the level travels as a string, not a number.
        String role = ",\"roleId\":\"r7\",\"roleName\":\"Knight\",\"serverId\":\"s2\",\"level\":\"12\"}";
        call("{\"method\":\"requestCreateRole\"" + role);
        call("{\"method\":\"requestEnterGame\"" + role);
        call("{\"method\":\"requestLevelUp\"" + role);
        // Each role call replies under its own method name, so one awaitReply per method is
        // enough.
        for (String method : new String[]{"requestCreateRole", "requestEnterGame", "requestLevelUp"}) {
            assertEquals(method, 0, awaitReply(method).getInt("code"));
        }
        for (String event : new String[]{"create_role", "joined_server", "level_up"}) {
            // The events are checked through log lines under the FirebaseAnalytics tag: each must
            // start with the event name and a brace and carry the role id, name and server id.
            assertTrue(event, ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(item ->
                    item.msg.startsWith(event + " {") && item.msg.contains("role_id=r7, role_name=Knight, server_id=s2")));
        }
        // The last role id and server id are kept on the GameSDK singleton.
        assertEquals("r7", GameSDK.getInstance().getLastRoleId());
        assertEquals("s2", GameSDK.getInstance().getLastServerId());
    }

    @Test
    public void downloadedApkGoesToTheInstaller() throws Exception {
        // The test requires at least two progress replies for this 50,000-byte file before the
        // path reply.
        byte[] apk = new byte[50_000];
        Arrays.fill(apk, (byte) 7);
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort(); a backlog of 0 means the system default.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/game.apk");
            // Only /game.apk exists; any other path gets 404, and the length -1 means the response
            // has no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? apk.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(apk);
            }
        });
        files.start();
        try {
            String base = "http://127.0.0.1:" + files.getAddress().getPort() + "/";
            call("{\"method\":\"callAppDownloadProcess\",\"url\":\"" + base + "game.apk\"}");
            // The reply carrying a path is treated as the final one, so once it arrives all the
            // progress replies are in.
            waitUntil("download", () -> unityMessages().stream().anyMatch(m -> m.contains("\"path\"")));
            List<JSONObject> replies = replies("callAppDownloadProcess");
            // remove pops the path reply, leaving only progress replies, and the last of those
            // must reach 100.
            File file = new File(replies.remove(replies.size() - 1).getString("path"));
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            assertTrue(replies.size() > 1);
            assertEquals(100, replies.get(replies.size() - 1).getInt("progress"));

            call("{\"method\":\"callAppDownloadProcess\",\"url\":\"" + base + "missing.apk\"}");
            // The 404 replies code 1; the expected count is the progress replies plus the popped
            // path reply plus this one, for example 3 + 1 + 1 = 5.
            assertEquals(1, awaitReply("callAppDownloadProcess", replies.size() + 2).getInt("code"));

            // The call is built with JSONObject so that the file path is JSON-escaped.
            call(new JSONObject().put("method", "requestInstaller").put("path", file.getPath()).toString());
            assertEquals(0, awaitReply("requestInstaller").getInt("code"));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The installer is handed a content uri with the package-archive type, not a file
            // path.
            assertEquals("content", view.getData().getScheme());
            assertEquals("application/vnd.android.package-archive", view.getType());
            // Reading through the content resolver proves the uri resolves to the downloaded
            // bytes.
            try (InputStream shared = activity.getContentResolver().openInputStream(view.getData())) {
                assertArrayEquals(apk, shared.readAllBytes());
            }

            // A path that does not exist replies with code 1.
            call("{\"method\":\"requestInstaller\",\"path\":\"/nowhere/game.apk\"}");
            assertEquals(1, awaitReply("requestInstaller", 2).getInt("code"));
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            files.stop(0);
        }
    }

    @Test
    public void dialogRepliesWhichButton() throws Exception {
        String dialog = "{\"method\":\"dialog\",\"title\":\"Update\",\"message\":\"Now?\"}";
        // callForDialog sends the call and returns the dialog it opened; the positive button
        // replies confirm true and the negative button confirm false.
        click(callForDialog(dialog, OkamiAlertDialog.class), R.id.alert_positive);
        assertTrue(awaitReply("dialog").getBoolean("confirm"));
        click(callForDialog(dialog, OkamiAlertDialog.class), R.id.alert_negative);
        assertFalse(awaitReply("dialog", 2).getBoolean("confirm"));
    }

    @Test
    public void alertAndToastShowTheirText() throws Exception {
        OkamiAlertDialog alert = callForDialog(
                "{\"method\":\"alert\",\"title\":\"Maintenance\",\"message\":\"Back soon\"}", OkamiAlertDialog.class);
        assertEquals("Maintenance", text(alert, R.id.alert_title));
        assertEquals("Back soon", text(alert, R.id.alert_message));
        call("{\"method\":\"toast\",\"content\":\"Saved\"}");
        // idle() lets the toast call run on the main looper before ShadowToast is read.
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestPermissionRepliesGrantedOrTheResult() throws Exception {
        answerPermissionRequest(PackageManager.PERMISSION_DENIED); // the SDK's notification request at start
        String camera = "{\"method\":\"requestPermission\",\"permission\":\"" + Manifest.permission.CAMERA + "\"}";
        call(camera);
        // The bridge asks with request code 0 and for the camera permission alone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Nothing is replied until the permission result arrives.
        assertTrue(replies("requestPermission").isEmpty());
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertFalse(awaitReply("requestPermission").getBoolean("granted"));

        // Once the permission is granted, the repeated call replies granted true, which is the
        // second requestPermission reply.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        call(camera);
        assertTrue(awaitReply("requestPermission", 2).getBoolean("granted"));
    }

    @Test
    public void requestLoginTypesFollowsGuestPolicy() throws Exception {
        call("{\"method\":\"requestLoginTypes\"}");
        // With the initial policy, guests are allowed and QUICK is among the login types.
        assertTrue(awaitReply("requestLoginTypes").getJSONArray("types").toString().contains("QUICK"));

        // The policy file is rewritten and refetched; the fetch completes asynchronously, hence
        // the wait on policyAllowGuest.
        Files.writeString(policyFile.toPath(), "allowGuest=false\n");
        GameSDK.getInstance().fetchSdkPolicy();
        waitUntil("policy", () -> !GameSDK.getInstance().policyAllowGuest);
        call("{\"method\":\"requestLoginTypes\"}");
        String types = awaitReply("requestLoginTypes", 2).getJSONArray("types").toString();
        // Without guests, NEXT_ID stays and QUICK is dropped.
        assertTrue(types.contains("NEXT_ID"));
        assertFalse(types.contains("QUICK"));
    }

    @Test
    public void rebootRestartsTheLauncherInANewTask() throws Exception {
        call("{\"method\":\"reboot\"}");
        idle();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking requires both flags while tolerating extra ones; for example, NEW_TASK,
        // CLEAR_TASK and one more bit still match.
        assertEquals(flags, restart.getFlags() & flags);
        // Besides starting the new task, reboot finishes the activity and kills the current
        // process.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void buildConfigInvokeAndUnknownMethod() throws Exception {
        // invoke returns its answer directly, whereas call answers through Unity messages.
        JSONObject config = (JSONObject) GameActivity.getBridge().invoke(new JSONObject().put("method", "getBuildConfig"));
        assertEquals("com.galvilia.kytichmoa", config.getString("APPLICATION_ID"));
        assertEquals(5, config.getInt("VERSION_CODE"));
        assertEquals("1.0.2", config.getString("VERSION_NAME"));

        // An unknown method must send no Unity message, so the count taken before the call must be
        // unchanged after settle().
        int before = unityMessages().size();
        call("{\"method\":\"noSuchMethod\"}");
        settle();
        assertEquals(before, unityMessages().size());
        assertNull(GameActivity.getBridge().invoke(new JSONObject().put("method", "noSuchMethod")));
    }

    @Test
    public void crashHandlerLogsAndHandsOn() {
        // Setting up the test activity has already installed GlobalUnCaughtErrorHandler as the
        // default handler.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof GlobalUnCaughtErrorHandler);
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // This lambda becomes the default that the next activity setup finds, and that activity's
        // handler must pass the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.set(error));
        try {
            Robolectric.buildActivity(GameActivity.class).setup();
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(crash, handedOn.get());
            // The crash is also logged, with its throwable, under the GlobalUnCaughtError tag.
            assertEquals(crash, ShadowLog.getLogsForTag("GlobalUnCaughtError").get(0).throwable);
        } finally {
            // Restoring the original handler keeps the swap from leaking into other tests.
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }
}
