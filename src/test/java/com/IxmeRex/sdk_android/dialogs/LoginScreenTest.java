/*
 * Drives the SDK's login screen end to end under Robolectric against SdkServer. Each test asks for
 * a login through requestLogin, takes the showing LoginDialog, types into and taps its views, and
 * waits for the login callback through awaitLogin. Provider sign-ins go through signInWith: it
 * presses the button, checks the request code of the activity the screen started, and feeds a
 * result Intent back to the game activity. Tests then check what DatabaseHelper stored (token,
 * login type) and which dialog is showing, since each screen the login screen opens hides it.
 */
package com.IxmeRex.sdk_android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.helpers.FloatingBubbleView;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.models.enums.Language;
import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.velberel.mu.GameTestBase;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LoginScreenTest extends GameTestBase {
    /**
     * The login screen under test. openLogin sets it, and a test assigns it again when a new
     * LoginDialog is shown, as after backing out of registration.
     */
    private LoginDialog dialog;

    /** Asks for a login as the game does; with no stored token the login screen opens. */
    private void openLogin() {
        requestLogin();
        // latestDialog fails the test unless the latest dialog is a showing LoginDialog, so a
        // stored token that skips the screen fails here.
        dialog = latestDialog(LoginDialog.class);
    }

    /** Presses a provider button on the login screen and hands its request back with the result. */
    private UserLogin signInWith(int button, int requestCode, Intent result) throws Exception {
        click(dialog, button);
        // Robolectric hands out each started activity once, so each button press must be matched
        // by exactly one call here.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Delivers the Intent as the RESULT_OK answer of the started activity, so the sign-in goes
        // on as it would after the provider page returns.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        return awaitLogin();
    }

    @Test
    public void signInWithNameAndPassword() throws Exception {
        // signUp stores a login. Clearing the database afterwards drops the stored token, so
        // requestLogin shows the screen instead of checking a token.
        int userId = signUp("alice", "secret1").getUserId();
        DatabaseHelper.getInstance().clearDatabase();
        openLogin();
        type(dialog, R.id.username_input, "alice");
        type(dialog, R.id.password_input, "wrong");
        click(dialog, R.id.login_btn);
        // A wrong password must leave the screen open with the error as a toast. waitUntil keeps
        // running the looper until the toast text matches, for up to 10 s.
        waitUntil("error toast", () -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        // The same screen is used for the retry; only its password field changes.
        type(dialog, R.id.password_input, "secret1");
        click(dialog, R.id.login_btn);
        UserLogin user = awaitLogin();
        assertEquals(userId, user.getUserId());
        assertFalse(user.getAccessToken().isEmpty());
        // The token handed to the callback is the one DatabaseHelper keeps.
        assertEquals(DatabaseHelper.getInstance().getAccessToken(), user.getAccessToken());
        assertFalse(dialog.isShowing());
        // A successful login also puts the floating bubble on the game activity.
        assertNotNull(FloatingBubbleView.find(activity));
    }

    @Test
    public void guestGetsQuickAccountOfDevice() throws Exception {
        openLogin();
        click(dialog, R.id.guest_login_btn);
        // The quick account's name is "device_" plus the ANDROID_ID that GameTestBase wrote, so a
        // guest gets one account per device.
        assertEquals("device_" + DEVICE_ID, awaitLogin().getUsername());
        assertEquals(LoginType.QUICK, DatabaseHelper.getInstance().getLoginType());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void registerFormCreatesAccountAndLogsIn() throws Exception {
        openLogin();
        click(dialog, R.id.register_text);
        // Opening registration hides the login screen; the register form must now be the latest
        // showing dialog.
        RegisterDialog register = latestDialog(RegisterDialog.class);
        assertFalse(dialog.isShowing());
        type(register, R.id.username_input, "bob");
        type(register, R.id.password_input, "pw2");
        type(register, R.id.confirm_password_input, "pw2");
        type(register, R.id.input_mail, "bob@mail.test");
        click(register, R.id.register_btn);
        // Submitting the form both signs up and logs in: the login callback hears of the new
        // account.
        assertEquals("bob", awaitLogin().getUsername());
        assertFalse(register.isShowing());
    }

    @Test
    public void registerOpensSignUpPageWhenPolicySaysSo() throws Exception {
        // The account is created up front so that its token can go into the link the page sends.
        // The database is then cleared so that the login screen opens.
        UserLogin account = signUp("carol", "pw3");
        DatabaseHelper.getInstance().clearDatabase();
        // SdkServer serves this policy file, and registerViaWebview=true switches registration
        // from the form to a web page.
        Files.writeString(policyFile.toPath(), "registerViaWebview=true\n");
        openLogin();
        // Without this wait the tap could come before the policy answer sets the flag, and the
        // form would open instead of the page.
        waitUntil("policy", () -> GameSDK.getInstance().policyRegisterViaWebview);
        click(dialog, R.id.register_text);
        WebView web = latestDialog(QuickLoginWebViewDialog.class).findViewById(R.id.quicklogin_webview);
        assertEquals("https://pay.example/Signup?sdk=1", shadowOf(web).getLastLoadedUrl());
        // Runs the page-started and page-finished callbacks for the loaded sign-up URL.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // The link the sign-up page uses to report the account it created, carrying the username
        // and access token.
        String done = "rfsdk://register-done?u=carol&t=" + account.getAccessToken();

        // A page of another site that the web view went on to can't report an account.
        web.loadUrl("https://other.example/");
        // settle runs the looper long enough for a login to have happened, and logins must stay
        // empty because the link arrived while another site was loaded.
        idle();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done);
        settle();
        assertTrue(logins.isEmpty());

        // The sign-up page reports the account it created; the login screen signs it in.
        web.loadUrl("https://pay.example/Signup?sdk=1");
        idle();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done);
        // The account signed in is the one whose token was in the link.
        assertEquals(account.getUserId(), awaitLogin().getUserId());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forgotPasswordPageLeadsBackToLogin() throws Exception {
        openLogin();
        click(dialog, R.id.forgot_password_text);
        ForgotPasswordDialog page = latestDialog(ForgotPasswordDialog.class);
        WebView web = page.findViewById(R.id.quicklogin_webview);
        assertEquals("https://pay.example/ForgotPassword?sdk=1", shadowOf(web).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
        click(page, R.id.close_webview_btn);
        // While the page shows, the login screen stays hidden. Closing the page must show a
        // LoginDialog again, which latestDialog checks.
        latestDialog(LoginDialog.class);
    }

    @Test
    public void languageChoiceSwitchesLoginTexts() throws Exception {
        openLogin();
        click(dialog, R.id.change_language_layout);
        LanguageSelectionDialog languages = latestDialog(LanguageSelectionDialog.class);
        ViewGroup list = languages.findViewById(R.id.language_container);
        // The test takes the list's children to follow the declaration order of Language, so the
        // ordinal picks the Vietnamese row.
        list.getChildAt(Language.VIETNAMESE.ordinal()).performClick();
        idle();
        assertFalse(languages.isShowing());
        // The open login screen's texts change in place, without reopening it.
        assertEquals("Đăng nhập", text(dialog, R.id.login_btn));
        assertEquals("Hoặc đăng nhập bằng", text(dialog, R.id.sign_in_title));
        assertEquals("🇻🇳", text(dialog, R.id.language_text));
    }

    @Test
    public void closeDismisses() throws Exception {
        openLogin();
        click(dialog, R.id.close_image_btn);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void googleResultSignsInGoogleAccount() throws Exception {
        openLogin();
        // Extras read from the Google result; the username becomes "gg_" plus the id extra.
        UserLogin user = signInWith(R.id.google_login_btn, 9001, new Intent()
                .putExtra("id", "g1234").putExtra("email", "g@mail.test").putExtra("idToken", "gtoken"));
        assertEquals("gg_g1234", user.getUsername());
        assertEquals(LoginType.GOOGLE, DatabaseHelper.getInstance().getLoginType());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void facebookResultSignsInFacebookAccount() throws Exception {
        openLogin();
        // Extras read from the Facebook result; the username becomes "fb_" plus the userId extra.
        UserLogin user = signInWith(R.id.facebook_login_btn, 64206, new Intent()
                .putExtra("token", "fbtoken").putExtra("userId", "77001"));
        assertEquals("fb_77001", user.getUsername());
        assertEquals(LoginType.FACEBOOK, DatabaseHelper.getInstance().getLoginType());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void googleResultReachesLoginScreenReopenedFromRegister() throws Exception {
        openLogin();
        click(dialog, R.id.register_text);
        // Going back from the register form shows a new LoginDialog, so dialog is read again. The
        // Google result must then reach that screen and close it.
        click(latestDialog(RegisterDialog.class), R.id.back_image_btn);
        dialog = latestDialog(LoginDialog.class);
        signInWith(R.id.google_login_btn, 9001, new Intent().putExtra("id", "g77").putExtra("idToken", "t"));
        waitUntil("login screen closed", () -> !dialog.isShowing());
    }
}
