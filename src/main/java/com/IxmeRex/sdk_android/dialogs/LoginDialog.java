/*
 * Presents a full-screen sign-in dialog that the user cannot cancel, offering username/password,
 * Google, Facebook and device-based guest login, plus links to password recovery and registration.
 * onCreate inflates the layout, then onInitialization takes the shared Firebase, Facebook and
 * Google clients from GameSDK, wires the click handlers and starts the policy request, and then
 * DoiNgon fills in the localized texts. Every login route ends in a server call, SignInAPI or
 * SignUpAPI, whose success dismisses the dialog and passes the UserLogin to routeThroughGate,
 * which reports it to the AuthCallback held by AccountListenerService. The Google and Facebook
 * results only arrive if the host activity forwards its activity results to onActivityResult.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

import com.IxmeRex.sdk_android.AuthCallback;
import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.apis.SdkPolicyAPI;
import com.IxmeRex.sdk_android.apis.SignInAPI;
import com.IxmeRex.sdk_android.apis.SignUpAPI;
import com.IxmeRex.sdk_android.apis.UserInfoAPI;
import com.IxmeRex.sdk_android.apis.listener.LoginResponseListener;
import com.IxmeRex.sdk_android.apis.listener.UserInformationResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.IxmeRex.sdk_android.models.UserInfo;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.models.enums.Language;
import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.IxmeRex.sdk_android.services.AccountListenerService;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Arrays;
import java.util.List;

public class LoginDialog extends CustomDialog implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();

    private View mainLayout;
    private EditText usernameInput, passwordInput;

    private ImageButton googleLoginBtn;
    private ImageButton facebookLoginBtn;
    private ImageButton guestLoginBtn;
    private TextView forgotPass;
    private TextView register;
    private AppCompatButton loginBtn;

    private LoginManager mLoginManager;
    private CallbackManager mCallbackManager;
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth mAuth;
    /**
     * Request code sent with the Google sign-in intent. onActivityResult compares against it to
     * separate Google results from all others, which go to the Facebook CallbackManager.
     */
    private final int RC_SIGN_IN = 9001;
    /**
     * Context the dialog was built with. The Facebook branch casts it straight to Activity, so
     * that button only works when the dialog belongs to an Activity.
     */
    private final Context _context;

    /**
     * Read once in onInitialization. When it is null, logins still dismiss the dialog but nobody
     * is notified.
     */
    private AuthCallback authCallback;

    private TextView title, title2;

    private TextView languageFlag;

    public LoginDialog(Context context) {
        super(context);
        _context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Window window = getWindow();
        // A transparent window background plus MATCH_PARENT size lets the inflated layout draw its
        // own backdrop over the whole screen.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Back presses and outside touches do nothing; the close button is the only way to leave
        // without logging in.
        setCancelable(false);
        // Must run before DoiNgon, because DoiNgon writes to the views looked up there and also
        // attaches the login button's click listener.
        onInitialization();

        DoiNgon(Utilities.getLanguageCode());
    }

    private void onInitialization(){
        authCallback = AccountListenerService.getInstance().getAuthListener();

        // These clients are reused from the GameSDK singleton rather than created here, so GameSDK
        // must have initialized them before the dialog is shown.
        mAuth = GameSDK.getInstance().mAuth;
        mLoginManager = GameSDK.getInstance().mLoginManager;
        mCallbackManager = GameSDK.getInstance().mCallbackManager;
        mGoogleSignInClient = GameSDK.getInstance().mGoogleSignInClient;

        ImageButton closeImageBtn = findViewById(R.id.close_image_btn);
        closeImageBtn.setOnClickListener(this);

        mainLayout = findViewById(R.id.MainRoot);

        forgotPass = findViewById(R.id.forgot_password_text);
        register = findViewById(R.id.register_text);
        forgotPass.setOnClickListener(this);
        register.setOnClickListener(this);

        title = findViewById(R.id.sign_in_title);
        title2 = findViewById(R.id.sign_in_title2);

        loginBtn = findViewById(R.id.login_btn);

        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);

        googleLoginBtn = findViewById(R.id.google_login_btn);
        facebookLoginBtn = findViewById(R.id.facebook_login_btn);
        guestLoginBtn = findViewById(R.id.guest_login_btn);

        LinearLayout changeLanguageLayout = findViewById(R.id.change_language_layout);
        languageFlag = findViewById(R.id.language_text);

        googleLoginBtn.setOnClickListener(this);
        facebookLoginBtn.setOnClickListener(this);
        guestLoginBtn.setOnClickListener(this);
        changeLanguageLayout.setOnClickListener(this);

        GameSDK.getInstance().trackEvent("{\"event\":\"show_login_form\"}");

        // The policy answer arrives asynchronously and is stored on GameSDK. onClick reads
        // policyRegisterViaWebview from there, so until the answer comes the register link uses
        // whatever value GameSDK already holds.
        SdkPolicyAPI policyAPI = new SdkPolicyAPI(_context);
        policyAPI.setListener(new SdkPolicyAPI.PolicyListener() {
            @Override public void onPolicy(boolean allowGuest, boolean registerViaWebview, String urlWebview, String urlAgreement) {
                GameSDK.getInstance().policyAllowGuest = allowGuest;
                GameSDK.getInstance().policyRegisterViaWebview = registerViaWebview;
                GameSDK.getInstance().policyUrl = urlWebview;
                // The guest button is hidden only if the dialog is still on screen when the answer
                // arrives. Otherwise only the GameSDK flags change.
                if (!allowGuest && guestLoginBtn != null && isShowing()) {
                    guestLoginBtn.setVisibility(View.GONE);
                }
            }
            @Override public void onPayConfig(boolean webpay, boolean googleWallet, float km, float googleWalletKm) {
                GameSDK.getInstance().applyPayConfig(webpay, googleWallet, km, googleWalletKm);
            }
            @Override public void onVerifyPolicy(boolean phoneNumberVerify) {
                GameSDK.getInstance().applyVerifyPolicy(phoneNumberVerify);
            }
            @Override public void onBubblePolicy(boolean displayBubbleAvatar) {
                GameSDK.getInstance().applyBubblePolicy(displayBubbleAvatar);
            }
            // On error nothing is updated, and the GameSDK policy values keep their earlier state.
            @Override public void onPolicyError() {}
        });
        policyAPI.Request();
    }

    //region login
    private void KiemTraLogin() {
        // The text is sent exactly as typed, with no trimming or emptiness check in this method.
        String user = usernameInput.getText().toString();
        String pwd = passwordInput.getText().toString();

        // The loading view goes up before the request, and both listener branches take it down
        // again.
        showLoadingView();
        SignInAPI signInAPI = new SignInAPI(_context, user, pwd);
        signInAPI.setListener(new LoginResponseListener() {

            @Override
            public void onSuccess(@NonNull UserLogin userLogin) {
                hideLoadingView();
                // On success the dialog closes before the login is reported. On error it stays
                // open with a toast so the user can retry.
                dismiss();
                routeThroughGate(userLogin);
            }

            @Override
            public void onError(@NonNull String message) {
                hideLoadingView();
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
            }
        });
        signInAPI.Request();
    }
    //endregion

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. The login button reaches this method only after
        // DoiNgon has registered it.
        int id = v.getId();
        if (id == R.id.close_image_btn) {
            dismiss();
        } else if (id == R.id.login_btn) {
            KiemTraLogin();
        } else if (id == R.id.forgot_password_text) {
            new ForgotPasswordDialog(_context).show();
            // The next dialog is shown first and this one is closed afterwards.
            Utilities.dialogDismiss(this);
        } else if (id == R.id.register_text) {
            if (GameSDK.getInstance().policyRegisterViaWebview) { openWebRegister(); }
            else { new RegisterDialog(_context).show(); Utilities.dialogDismiss(this); }
        } else if (id == R.id.google_login_btn) {
            // The result comes back to the host activity, not to this dialog, and continues in
            // onActivityResult under RC_SIGN_IN.
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            Activity activity = Utilities.getActivity(_context);
            activity.startActivityForResult(signInIntent, RC_SIGN_IN);
        } else if (id == R.id.facebook_login_btn) {
            List<String> EXTRA_PERMISSIONS = Arrays.asList("email", "public_profile", "user_friends");
            // The login result is delivered through mCallbackManager, which onActivityResult feeds
            // for every request code other than RC_SIGN_IN.
            mLoginManager.logInWithReadPermissions((Activity) _context, EXTRA_PERMISSIONS);
            // Only onSuccess continues the flow. Cancel and error are logged only, and no loading
            // view was shown that would need hiding.
            FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    handleFacebookAccessToken(loginResult.getAccessToken());
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "facebook:onCancel");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d(TAG, "facebook:onError", error);
                }
            };
            mLoginManager.registerCallback(mCallbackManager, facebookCallback);
        } else if (id == R.id.guest_login_btn) {
            guestSignIn();
        } else if (id == R.id.change_language_layout) {
            handleUpdateUI();
        }
    }

    /**
     * Not called by the dialog framework itself; the host activity has to forward its results
     * here. resultCode is ignored for Google, because the returned task carries success or
     * failure.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleAccountSignIn(task);
        } else {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Chains two asynchronous steps: the Google account is exchanged for a Firebase credential,
     * then the Firebase sign-in result is turned into server credentials for signInNew. The
     * loading view stays up until signInNew's listener hides it, or until one of the failure
     * branches here does.
     */
    private void handleGoogleAccountSignIn(Task<GoogleSignInAccount> completedTask) {
        try {
            showLoadingView();
            String email;
            // getResult throws ApiException when the Google sign-in failed, which jumps to the
            // catch block and hides the loading view.
            GoogleSignInAccount signInResult = completedTask.getResult(ApiException.class);

            if (signInResult.getEmail() != null) {
                email = signInResult.getEmail();
            }else{
                // A Google account without an email still logs in and sends an empty email to the
                // server.
                email = "";
            }

            AuthCredential credential = GoogleAuthProvider.getCredential(signInResult.getIdToken(), null);

            String finalEmail = email;
            mAuth.signInWithCredential(credential).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // Sign in success
                    Log.d(TAG, "signInWithCredential:success");
                    FirebaseUser firebaseUser = mAuth.getCurrentUser();
                    // Without a Firebase user, the flow stops quietly with no message.
                    if (firebaseUser == null) {
                        hideLoadingView();
                        return;
                    }
                    // Build username/password from the Google ID, falling back to the Firebase uid.
                    String googleId = signInResult.getId();
                    // Example: Google id "123" gives username "gg_123". If the id is null or
                    // empty, the Firebase uid is used instead. The same id and key resource always
                    // yield the same username and password.
                    String stableId = (googleId != null && !googleId.isEmpty())
                            ? googleId : firebaseUser.getUid();
                    String username = "gg_" + stableId;
                    String password = Utilities.generatorPassword(username, _context.getString(R.string.APP_pwd_key));
                    signInNew(firebaseUser, username, password,
                            LoginType.GOOGLE,
                            finalEmail, stableId);
                } else {
                    // Sign in failed
                    hideLoadingView();
                    Log.w(TAG, "signInWithCredential:failure", task.getException());
                }
            });
        } catch (ApiException e) {
            hideLoadingView();
            //The ApiException status code indicates the detailed failure reason.
            Log.w("TAG", "GoogleSignInAccount signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Runs two nested asynchronous calls: the Firebase sign-in with the Facebook token, then a
     * Graph "me" request whose callback builds the server credentials. The loading view stays up
     * through both and is cleared by signInNew's listener or by the Firebase failure branch.
     */
    private void handleFacebookAccessToken(AccessToken accessToken) {
        showLoadingView();
        AuthCredential credential = FacebookAuthProvider.getCredential(accessToken.getToken());

        mAuth.signInWithCredential(credential).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Sign in success
                Log.d(TAG, "signInWithCredential:success");
                FirebaseUser firebaseUser = mAuth.getCurrentUser();
                if (firebaseUser == null) {
                    hideLoadingView();
                    return;
                }
                String email = (firebaseUser.getEmail() != null) ? firebaseUser.getEmail() : "";
                // Query the Graph API for token_for_business to build the account id.
                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken,
                        (object, response) -> {
                            // Tries three ids in order: token_for_business, then the access
                            // token's user id, then the Firebase uid. The Graph request's error is
                            // only logged.
                            String fbId = (object != null) ? object.optString("token_for_business", "") : "";
                            if (fbId.isEmpty()) {
                                // Fallback: app-scoped user id of the access token.
                                Log.w(TAG, "token_for_business unavailable, fallback app-scoped id"
                                        + (response != null && response.getError() != null
                                            ? ": " + response.getError().getErrorMessage() : ""));
                                fbId = accessToken.getUserId();
                            }
                            String stableId = (fbId != null && !fbId.isEmpty()) ? fbId : firebaseUser.getUid();
                            // Non-alphanumeric characters are stripped for the username only. For
                            // example, "Ab-12_c" becomes "fb_Ab12c", while the unstripped stableId
                            // is what goes to the server as the account id.
                            String username = "fb_" + stableId.replaceAll("[^A-Za-z0-9]", "");
                            // The password is derived from the stripped username, so it changes
                            // only when that username changes.
                            String password = Utilities.generatorPassword(username, _context.getString(R.string.APP_pwd_key));
                            signInNew(firebaseUser, username, password,
                                    LoginType.FACEBOOK,
                                    email, stableId);
                        });
                Bundle parameters = new Bundle();
                // Asks only for the fields the callback reads, plus email.
                parameters.putString("fields", "id,email,token_for_business");
                request.setParameters(parameters);
                request.executeAsync();
            } else {
                // Sign in failed
                hideLoadingView();
                Log.w(TAG, "signInWithCredential:failure", task.getException());
            }
        });
    }

    /**
     * Registers or signs in the social account through SignUpAPI. The same password is passed for
     * both password arguments. currentUser is used here only to log the display name.
     */
    private void signInNew(FirebaseUser currentUser, String username, String password,
                           LoginType loginType,
                           String email, String userIdByAccount) {
        Log.d(TAG, String.valueOf(currentUser.getDisplayName()));
        SignUpAPI signUpAPI = new SignUpAPI(_context, username, password, password,
                loginType, userIdByAccount, email);
        signUpAPI.setListener(new LoginResponseListener() {
            @Override
            public void onSuccess(@NonNull UserLogin userLogin) {
                hideLoadingView();
                dismiss();
                routeThroughGate(userLogin);
                // A success toast is shown for social logins only; the username/password and guest
                // paths show none.
                Toast.makeText(_context, _context.getString(R.string.SIGN_IN_connect_success), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(@NonNull String message) {
                hideLoadingView();
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
            }
        });
        signUpAPI.Request();
    }

    private void guestSignIn() {
        // The device id is the identity for guest accounts. Reinstalling on the same device yields
        // the same credentials as long as getDeviceId returns the same value.
        String uid = Utilities.getDeviceId(_context);

        String user = "device_" + uid;
        // Unlike the Google and Facebook paths, the password is derived from the raw uid and not
        // the prefixed username. For example, uid "abc" gives user "device_abc" and password
        // generatorPassword("abc", key).
        String pass = Utilities.generatorPassword(uid, _context.getString(R.string.APP_pwd_key));
        showLoadingView();
        SignUpAPI signUpAPI = new SignUpAPI(_context, user, pass, pass, LoginType.QUICK, uid, "");
        signUpAPI.setListener(new LoginResponseListener() {
            @Override
            public void onSuccess(@NonNull UserLogin userLogin) {
                hideLoadingView();
                dismiss();
                routeThroughGate(userLogin);
            }

            @Override
            public void onError(@NonNull String message) {
                hideLoadingView();
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
            }
        });
        signUpAPI.Request();
    }

    /**
     * Registration in the web view skips SignUpAPI. On completion, the stored user id and info are
     * cleared before the new token is saved, so no data from an earlier account remains before
     * routePostLogin fetches the profile.
     */
    private void openWebRegister() {
        QuickLoginWebViewDialog webDialog = new QuickLoginWebViewDialog(_context, "https://pay.example/Signup?sdk=1");
        webDialog.setOnRegisterCompleteListener((userId, accessToken) -> {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance();
            dbHelper.clearUserId();
            dbHelper.clearUserInfo();
            dbHelper.setAccessToken(accessToken);
            routePostLogin(accessToken);
        });
        webDialog.setHeaderTitle(R.string.REGISTER_TITLE);
        webDialog.show();
    }

    /**
     * Builds the UserLogin from the fetched profile's id and username plus the token from the web
     * view. On error it only shows a toast: the callback is not called and this dialog stays open.
     */
    private void routePostLogin(String accessToken) {
        UserInfoAPI userAPI = new UserInfoAPI(_context);
        userAPI.setListener(new UserInformationResponseListener() {
            @Override
            public void onSuccess(@NonNull UserInfo userInfo) {
                Utilities.dialogDismiss(LoginDialog.this);
                if (authCallback != null) {
                    authCallback.onLoginSuccess(new UserLogin(userInfo.getUserId(), accessToken, userInfo.getUsername()));
                }
            }
            @Override
            public void onError(@NonNull String message) {
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
            }
        });
        userAPI.Request();
    }

    /** Requests the user info, then reports the login to the callback whether or not that request succeeds. */
    private void routeThroughGate(final UserLogin userLogin) {
        // The fetched UserInfo is never read. The original userLogin is passed on in both
        // branches, so the callback runs exactly once, after the request finishes.
        UserInfoAPI userAPI = new UserInfoAPI(_context);
        userAPI.setListener(new UserInformationResponseListener() {
            @Override
            public void onSuccess(@NonNull UserInfo userInfo) {
                if (authCallback != null) {
                    authCallback.onLoginSuccess(userLogin);
                }
            }
            @Override
            public void onError(@NonNull String message) {
                if (authCallback != null) {
                    authCallback.onLoginSuccess(userLogin);
                }
            }
        });
        userAPI.Request();
    }

    private void handleUpdateUI(){
        // setLocale runs before DoiNgon, so the strings DoiNgon reloads are read after the locale
        // has changed.
        new LanguageSelectionDialog(_context, language -> {
            Utilities.setLocale(_context, language);
            DoiNgon(language);
        }).show();
    }

    private void DoiNgon(Language language){
        // Every label is reloaded from resources, so calling this again after a locale change
        // re-translates the form in place.
        title.setText(R.string.OTHER_LOGIN);
        title2.setText(R.string.SIGN_IN);
        usernameInput.setHint(R.string.INPUT_username);
        passwordInput.setHint(R.string.INPUT_password);
        loginBtn.setText(R.string.SIGN_IN);
        // This is the only place the login button gets its click listener.
        loginBtn.setOnClickListener(this);
        forgotPass.setText(R.string.SIGN_IN_forgot_password);
        register.setText(R.string.SIGN_IN_sign_up);
        
        // Update language emoji
        languageFlag.setText(getLanguageEmoji(language));

        // The loading overlay may not exist in every layout, so its label is updated only when it
        // is found.
        RelativeLayout loadingView = findViewById(R.id.loadingView);
        if (loadingView != null) {
            TextView loadingText = loadingView.findViewById(R.id.loading_process_text);
            loadingText.setText(R.string.LOADING_text);
        }
    }

    /**
     * Get emoji flag for language
     */
    private String getLanguageEmoji(Language language) {
        // Any language not listed falls back to the globe symbol instead of a flag.
        switch (language) {
            case VIETNAMESE: return "🇻🇳";
            case ENGLISH: return "🇬🇧";
            case THAI: return "🇹🇭";
            case INDONESIAN: return "🇮🇩";
            case PORTUGUESE_BR: return "🇧🇷";
            case CHINESE: return "🇨🇳";
            case SPANISH: return "🇪🇸";
            case KOREAN: return "🇰🇷";
            default: return "🌐";
        }
    }
}
