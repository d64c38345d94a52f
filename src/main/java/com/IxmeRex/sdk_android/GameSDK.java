/*
 * Runs as one process-wide object that connects a game to login, payment, policy and analytics
 * services. Once init receives an Activity, it sets up Firebase, Facebook, Google sign-in, billing
 * and Remote Config. After that, game events fan out to Firebase, Facebook, TikTok and Adjust.
 * TikTok and Adjust start only when the Remote Config fetch completes, which sets isTikTokReady
 * and isAdjustEnabled that gate later tracking. Server policy from SdkPolicyAPI fills the public
 * policy and pay fields that steer the top-up flow and the floating bubble. Login, logout and
 * account deletion update the DatabaseHelper store and notify an auth callback that
 * BubbleAuthCallback wraps to show or hide the bubble.
 */
package com.IxmeRex.sdk_android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.IxmeRex.sdk_android.apis.DeleteAccountAPI;
import com.IxmeRex.sdk_android.apis.GetCoinAPI;
import com.IxmeRex.sdk_android.apis.PayGameAPI;
import com.IxmeRex.sdk_android.apis.QuickLoginAPI;
import com.IxmeRex.sdk_android.apis.SdkPolicyAPI;
import com.IxmeRex.sdk_android.apis.UserInfoAPI;
import com.IxmeRex.sdk_android.apis.listener.CoinResponseListener;
import com.IxmeRex.sdk_android.apis.listener.MessageResponseListener;
import com.IxmeRex.sdk_android.apis.listener.PaymentResponseListener;
import com.IxmeRex.sdk_android.apis.listener.UserInformationResponseListener;
import com.IxmeRex.sdk_android.dialogs.AccountPanelDialog;
import com.IxmeRex.sdk_android.dialogs.LinkAccountWithNextIdDialog;
import com.IxmeRex.sdk_android.dialogs.LoadingDialog;
import com.IxmeRex.sdk_android.dialogs.LoginDialog;
import com.IxmeRex.sdk_android.dialogs.OkamiAlertDialog;
import com.IxmeRex.sdk_android.dialogs.PaymentMethodDialog;
import com.IxmeRex.sdk_android.dialogs.TopUpDialog;
import com.IxmeRex.sdk_android.dialogs.UserInformationDialog;
import com.IxmeRex.sdk_android.helpers.CustomToast;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.helpers.FloatingBubbleView;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.IxmeRex.sdk_android.models.UserInfo;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.IxmeRex.sdk_android.services.AccountListenerService;
import com.IxmeRex.sdk_android.services.GooglePlayBillingService;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.EventName;
import com.tiktok.appevents.base.TTBaseEvent;
import com.tiktok.appevents.contents.TTContentParams;
import com.tiktok.appevents.contents.TTContentsEventConstants;
import com.tiktok.appevents.contents.TTPurchaseEvent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods read appContext, mFirebaseAnalytics, fbLogger or billingInApp, which only init
 * assigns, so init has to run before the game calls tracking, payment or login methods.
 */
public class GameSDK {
    private static final String TAG = "GameSDK";
    /**
     * volatile is what makes the double-checked locking in getInstance work: without it another
     * thread could see a reference to an object whose constructor has not finished.
     */
    private static volatile GameSDK instance = null;
    /**
     * Fallback for getTopupProductIds when Remote Config is not set up, returns an empty string,
     * holds malformed JSON or yields an empty array. It lists the same six IDs as the Remote
     * Config default set in initRemoteConfig, so both paths give the same list.
     */
    private static final String[] DEFAULT_TOPUP_PRODUCT_IDS = {
        "coin.usd2",
        "coin.usd5",
        "coin.usd20",
        "coin.usd50",
        "coin.usd100",
        "coin.usd200"
    };

    // Facebook
    public CallbackManager mCallbackManager;

    // Google login/auth
    public GoogleSignInClient mGoogleSignInClient;

    // Facebook login/auth manager
    public LoginManager mLoginManager;

    // Firebase Auth
    public FirebaseAuth mAuth;

    // Firebase Remote Config
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    // Notification permission flag
    private boolean hasRequestedNotificationPermission = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that first builds the singleton.
     * sendFCMTokenToServer, GetID and fetchGAID post work or logging to it, so those runnables run
     * on that thread, not on the caller's.
     */
    private final Handler handler = new Handler();

    /**
     * Last dialog shown by login, loginCallBack or showInfo. onActivityResult forwards results
     * only while this is a LoginDialog, so showing a UserInformationDialog afterwards stops that
     * forwarding.
     */
    private Dialog dialog;

    /**
     * The latest Activity passed to init(). Utilities.getActivity and the Activity cast in
     * handleDynamicLinkIntent rely on it being an Activity.
     */
    private Context appContext;
    /**
     * The BubbleAuthCallback built in init around the listener held by AccountListenerService. It
     * stays null until init, and login, logout and deletion skip their callbacks while it is null.
     */
    private AuthCallback authCallback;

    // Google Play Billing Service for in-app purchases
    private GooglePlayBillingService billingInApp;

    /**
     * FCMTOKEN, FirebaseID and GAID are filled by asynchronous tasks started in init and stay null
     * until each task succeeds. Event senders use Utilities.getDeviceId whenever GAID is still
     * null.
     */
    public String FCMTOKEN;
    public String FirebaseID;
    public String GAID;

    // Allow guest checking
    public  boolean policyAllowGuest = true;
    // register via online in webview instead of in-game SDK
    public  boolean policyRegisterViaWebview = false;
    /**
     * Webview URL from the server policy; it stays empty until SdkPolicyAPI calls onPolicy.
     */
    public  String policyUrl = "";

    // verify phone number
    public  boolean policyOtpEnforced = false;

    // Show avatar on UI
    public  boolean policyBubbleEnabled = true;

    // Pay using webpay instead of google pay
    public  boolean payWebpayEnabled = false;
    /**
     * applyPayConfig never stores false for both flags at once, so at least one payment path stays
     * on when values come from the server.
     */
    public  boolean payGooglepayEnabled = true;
    // exchange ratio multipliers per payment method
    public  float payWebpayKm = 1.0f;
    /**
     * Price multipliers per payment method; the bonus getters turn them into percent, so 1.2 means
     * a 20 percent bonus.
     */
    public  float payGooglepayKm = 1.0f;

    // Last role context
    private String lastServerId = "";
    /**
     * lastServerId and lastRoleId change only through rememberRole, which ignores null and empty
     * values, so a partial update keeps the other field.
     */
    private String lastRoleId = "";

    /**
     * Views that show a coin balance implement this. onResume calls reloadBalance on every
     * registered target that is still alive.
     */
    public interface BalanceRefreshable {
        void reloadBalance();
    }

    /**
     * Holds weak references so a registered view can be garbage collected without unregistering.
     * CopyOnWriteArrayList iterates over a snapshot, which lets clearBalanceRefreshable and
     * refreshBalanceView remove entries inside their for-each loops without a
     * ConcurrentModificationException.
     */
    private final List<WeakReference<BalanceRefreshable>> balanceRefreshables = new CopyOnWriteArrayList<>();

    /**
     * The first null check avoids locking once the instance exists. The second check, inside the
     * lock, stops two threads that both passed the first check from each creating an instance.
     */
    public static GameSDK getInstance() {
        if (instance == null) {
            synchronized (GameSDK.class) {
                if (instance == null) {
                    instance = new GameSDK();
                }
            }
        }
        return instance;
    }
    /**
     * Safe to call again from later activities. The notification prompt and the auth wrapper are
     * set up only once, but appContext moves to the new activity, and the dialogs, billing service
     * and trackers are rebuilt on each call.
     */
    public void init(Activity activity) {
        // Assigned first because the following steps read appContext: setLocale, the Remote Config
        // callbacks, fetchSdkPolicy and the Activity cast in handleDynamicLinkIntent.
        this.appContext = activity;

        // Request notification permission for Android 13+
        if (!hasRequestedNotificationPermission) {
            // The flag is set whether or not a prompt was shown, so repeated init calls for new
            // activities never ask again in this process.
            requestNotificationPermission(activity);
            hasRequestedNotificationPermission = true;
        }

        // Rebuilt for each Activity because a dialog is tied to the window of the Activity it was
        // created with.
        loadingDialog = new LoadingDialog(activity);
        Utilities.setLocale(appContext, Utilities.getLanguageCode());
        // FirebaseApp must be initialized before FirebaseAuth, Remote Config, Messaging and
        // Analytics instances are fetched below.
        FirebaseApp.initializeApp(appContext);
        DatabaseHelper.getInstance(appContext);
        mAuth = FirebaseAuth.getInstance();
        mLoginManager=LoginManager.getInstance();
        // Wrapping returns an existing BubbleAuthCallback unchanged, so calling init again does
        // not stack wrappers around the listener.
        this.authCallback = wrapAuthCallbackForBubble(AccountListenerService.getInstance().getAuthListener());
        this.billingInApp = new GooglePlayBillingService(appContext);

        // Analytics and the Facebook logger are created here, before GetID and
        // handleDynamicLinkIntent, which both read mFirebaseAnalytics.
        initTrackingFirebase(appContext);
        initTrackingFacebookEvent(appContext);

        // Initialize Firebase Remote Config
        initRemoteConfig(appContext);
        // Needs appContext, which is already set above; it returns early without it.
        fetchSdkPolicy();

        // Builds mGoogleSignInClient, which logout and deleteAccount use for accounts whose stored
        // login type is GOOGLE.
        googleInitialize(appContext);
        facebookInitialize(appContext);
        // These four calls start asynchronous work; FCMTOKEN, FirebaseID and GAID are null until
        // their tasks finish.
        sendFCMTokenToServer();
        GetID();
        fetchGAID();
        fetchFCMToken();
        // Runs last so mFirebaseAnalytics exists when a campaign link is found.
        handleDynamicLinkIntent(activity);
    }

    /**
     * Remote Config parameter keys allow only letters, digits and underscores, so every other
     * character becomes "_". For example, package "com.IxmeRex.game" with key "tiktok_enabled"
     * gives "com_IxmeRex_game_tiktok_enabled".
     */
    private String getValidRemoteConfigKey(String packageName, String key) {
        // Characters outside letters, digits and underscore are replaced one by one, so the result
        // keeps the package name's length and shape.
        String sanitizedPackage = packageName.replaceAll("[^A-Za-z0-9_]", "_");
        return sanitizedPackage + "_" + key;
    }

    /**
     * Initialize Firebase Remote Config
     */
    private void initRemoteConfig(Context context) {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Minimum fetch interval of one hour
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();

        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // Set default values for TikTok and Adjust SDK
        String packageName = context.getPackageName();
        // Keys carry the package name, so several games can keep separate values in one Firebase
        // project. TikTok and Adjust default to off and stay off unless Remote Config turns them
        // on.
        Map<String, Object> defaultConfig = new HashMap<>();

        defaultConfig.put(getValidRemoteConfigKey(packageName, "tiktok_enabled"), false);
        defaultConfig.put(getValidRemoteConfigKey(packageName, "tiktok_app_id"), "YOUR_TIKTOK_APP_ID");
        defaultConfig.put(getValidRemoteConfigKey(packageName, "adjust_enabled"), false);
        defaultConfig.put(getValidRemoteConfigKey(packageName, "adjust_app_token"), "YOUR_ADJUST_APP_TOKEN");
        defaultConfig.put(getValidRemoteConfigKey(packageName, "adjust_environment"), "sandbox");
        // The default "{}" parses to an empty object, so loadAdjustEventTokensFromRemoteConfig
        // installs an empty map and getAdjustEventToken falls through to its built-in switch.
        defaultConfig.put(getValidRemoteConfigKey(packageName, "adjust_event_tokens"), "{}");
        // A JSON array string that getTopupProductIds parses into the product IDs shown for
        // top-up.
        defaultConfig.put(
                getValidRemoteConfigKey(packageName, "topup_product_ids"),
                "[\"coin.usd2\",\"coin.usd5\",\"coin.usd20\",\"coin.usd50\",\"coin.usd100\",\"coin.usd200\"]"
        );

        // These defaults apply whenever a key has no fetched value, including when the fetch below
        // fails.
        mFirebaseRemoteConfig.setDefaultsAsync(defaultConfig);

        // Fetch the config, then initialize the SDKs
        fetchRemoteConfig();
    }

    /**
     * Fetch Remote Config values from Firebase
     */
    private void fetchRemoteConfig() {
        // Both branches initialize TikTok and Adjust, so a failed fetch still starts them with the
        // last activated or default values. appContext is read when the callback runs, so it
        // refers to whatever Activity the latest init stored.
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    boolean updated = task.getResult();
                    Log.d("RemoteConfig", "Config params updated: " + updated);

                    // Fetch tamamlandıktan sonra SDK'ları initialize edelim
                    initTrackingTikTokSdk(appContext);
                    initAdjustSdk(appContext);
                } else {
                    Log.e("RemoteConfig", "Fetch failed");
                    // Fetch başarısız olsa bile default değerlerle initialize edelim
                    initTrackingTikTokSdk(appContext);
                    initAdjustSdk(appContext);
                }
            });
    }

    private void initTrackingTikTokSdk(Context context) {
        // Check if TikTok SDK is enabled via remote config
        String packageName = context.getPackageName();
        // The boolean key defaults to false, so without a fetched value this returns before any
        // TikTok setup.
        boolean isEnabled = mFirebaseRemoteConfig.getBoolean(getValidRemoteConfigKey(packageName, "tiktok_enabled"));

        if (!isEnabled) {
            Log.d("TikTokSDK", "TikTok SDK is DISABLED via Remote Config");
            return;
        }

        // Get TikTok App ID from remote config
        String tiktokAppId = mFirebaseRemoteConfig.getString(getValidRemoteConfigKey(packageName, "tiktok_app_id"));
        Log.d("TikTokSDK", "Initializing TikTok SDK with App ID: " + tiktokAppId);

        // setAppId takes the app's package name, while the TikTok app ID comes from Remote Config.
        // enableAutoIapTrack lets the TikTok SDK record in-app purchases by itself.
        TikTokBusinessSdk.TTConfig ttConfig = new TikTokBusinessSdk.TTConfig(context)
                .setAppId(context.getPackageName())  // App paketi otomatik mapping
                .setTTAppId(tiktokAppId)             // Dynamic TikTok App ID from remote config
                .enableAutoIapTrack();

        TikTokBusinessSdk.initializeSdk(ttConfig, new TikTokBusinessSdk.TTInitCallback() {
            @Override
            public void success() {
                Log.d("TikTokSDK", "TikTok Business SDK initialized successfully");
                // isTikTokReady becomes true only after tracking has started. The login event and
                // identifyUserToTikTok check it. A failed init leaves it false, and no code resets
                // it.
                TikTokBusinessSdk.startTrack();
                isTikTokReady = true;
            }

            @Override
            public void fail(int code, String msg) {
                Log.e("TikTokSDK", "TikTok Business SDK initialization failed: " + msg);
            }
        });
    }

    /**
     * Initialize Adjust SDK with configuration from Firebase Remote Config
     * @param context Context
     */
    private void initAdjustSdk(Context context) {
        // Check if Adjust SDK is enabled via remote config
        String packageName = context.getPackageName();
        // Stored in the field before the early return, so every Adjust send method, onResume and
        // onDestroy see the same decision.
        isAdjustEnabled = mFirebaseRemoteConfig.getBoolean(getValidRemoteConfigKey(packageName, "adjust_enabled"));

        if (!isAdjustEnabled) {
            Log.d("AdjustSDK", "Adjust SDK is DISABLED via Remote Config");
            return;
        }

        String appToken = mFirebaseRemoteConfig.getString(getValidRemoteConfigKey(packageName, "adjust_app_token"));
        String environmentString = mFirebaseRemoteConfig.getString(getValidRemoteConfigKey(packageName, "adjust_environment"));

        // Convert environment string to Adjust environment constant
        String environment = "production".equals(environmentString) ?
            AdjustConfig.ENVIRONMENT_PRODUCTION :
            AdjustConfig.ENVIRONMENT_SANDBOX;

        Log.d("AdjustSDK", "Initializing Adjust SDK with token: " + appToken +
              ", environment: " + environmentString);

        // Create Adjust config
        AdjustConfig config = new AdjustConfig(context, appToken, environment);

        // Set log level
        config.setLogLevel(LogLevel.WARN);

        // Get Facebook App ID from string resources
        try {
            // A failure to read the resource is logged and Adjust still starts, just without the
            // Facebook app ID.
            String fbAppId = context.getString(R.string.APP_facebook_id);
            config.setFbAppId(fbAppId);
            Log.d("AdjustSDK", "Setting Facebook App ID: " + fbAppId);
        } catch (Exception e) {
            Log.e("AdjustSDK", "Error getting Facebook App ID: " + e.getMessage());
        }

        // Initialize Adjust SDK
        Adjust.initSdk(config);

        // Load event tokens from Remote Config
        loadAdjustEventTokensFromRemoteConfig();

        Log.d("AdjustSDK", "Adjust SDK initialized successfully");
    }

    /**
     * Replaces the whole map instead of merging. For example, if "login" was mapped and the new
     * map has only "level_achieved", login then falls back to the built-in token in
     * getAdjustEventToken.
     */
    public void setAdjustEventTokens(Map<String, String> eventTokens) {
        this.adjustEventTokens.clear();
        this.adjustEventTokens.putAll(eventTokens);
        Log.d("AdjustSDK", "Adjust event tokens configured: " + eventTokens.size() + " tokens");
    }

    /**
     * Load Adjust event tokens from Firebase Remote Config
     * The event tokens are stored as a JSON string in the remote config
     */
    private void loadAdjustEventTokensFromRemoteConfig() {
        try {
            String packageName = appContext.getPackageName();
            String eventTokensJson = mFirebaseRemoteConfig.getString(getValidRemoteConfigKey(packageName, "adjust_event_tokens"));

            // An empty string leaves the current map untouched, while "{}" empties it. Malformed
            // JSON is caught below and also keeps the previous map.
            if (!eventTokensJson.isEmpty()) {
                JSONObject json = new JSONObject(eventTokensJson);
                Map<String, String> tokens = new HashMap<>();

                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each key is an event name such as "login", and its value is the Adjust token
                    // that getAdjustEventToken returns for that event.
                    tokens.put(key, json.getString(key));
                }

                setAdjustEventTokens(tokens);
                Log.d("AdjustSDK", "Successfully loaded " + tokens.size() + " event tokens from Remote Config");
            }
        } catch (JSONException e) {
            Log.e("AdjustSDK", "Error parsing event tokens JSON from Remote Config: " + e.getMessage());
        }
    }

    /**
     * Request notification permission for Android 13+
     */
    private void requestNotificationPermission(Activity activity) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). Older
        // versions skip the prompt entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1. The user's answer is delivered to the host Activity's
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
    }

    /**
     * Fetch FCM registration token
     */
    public void fetchFCMToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    // Stored only on success; after a failure FCMTOKEN keeps its earlier value,
                    // which is null on first run.
                    FCMTOKEN = token;
                    Log.d(TAG, "FCM Token: " + token);
                })
                .addOnFailureListener(e -> Log.w(TAG, "Fetching FCM token failed", e));
    }

    /**
     * Fetch Google Advertising ID (GAID) on background thread and log its value.
     */
    public void fetchGAID() {
        // getAdvertisingIdInfo blocks on Google Play services and must not run on the main thread,
        // hence the separate Thread. GAID is written from that thread, so readers elsewhere see
        // null until it completes.
        Runnable backgroundTask = () -> {
            try {
                AdvertisingIdClient.Info adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                String id = (adIdInfo != null) ? adIdInfo.getId() : null;
                GAID = id;
                Log.d(TAG, "GAID: " + id);
                // Only logs the same value again through the handler's thread; GAID is already
                // assigned above.
                handler.post(() -> Log.d("GameSDK UI Thread", "GAID: " + id));
            } catch (Exception e) {
                Log.e(TAG, "Error fetching GAID", e);
            }
        };
        new Thread(backgroundTask).start();
    }

    private void handleDynamicLinkIntent(Activity activity) {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(activity.getIntent())
                .addOnSuccessListener((Activity) appContext, pendingDynamicLinkData -> {
                    if (pendingDynamicLinkData != null) {
                        Uri deepLink = pendingDynamicLinkData.getLink();
                        String source = deepLink.getQueryParameter("utm_source");
                        String medium = deepLink.getQueryParameter("utm_medium");
                        String campaign = deepLink.getQueryParameter("utm_campaign");

                        // All three UTM parameters are required. For example, a link ending in
                        // ?utm_source=a&utm_medium=b&utm_campaign=c logs both "campaign_details"
                        // and APP_OPEN with source=a, medium=b, campaign=c, while a link without
                        // utm_campaign logs nothing.
                        if (source != null && medium != null && campaign != null) {
                            Bundle params = new Bundle();
                            params.putString("source", source);
                            params.putString("medium", medium);
                            params.putString("campaign", campaign);
                            mFirebaseAnalytics.logEvent("campaign_details", params);
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, params);
                        }
                    }
                })
                .addOnFailureListener((Activity) appContext, e -> Log.w(TAG, "getDynamicLink:onFailure", e));
    }

    private FirebaseAnalytics mFirebaseAnalytics;
    private void initTrackingFirebase(Context context)
    {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    private AppEventsLogger fbLogger;
    private void initTrackingFacebookEvent(Context context)
    {
        // Auto-init and fullyInitialize must come before newLogger so the logger works with a
        // fully started Facebook SDK.
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
        fbLogger = AppEventsLogger.newLogger(context);
        // Logged on every init call, so each Activity that calls init adds one activation event.
        fbLogger.logEvent("fb_mobile_activate_app");
    }

    /**
     * Initialize Google Sign-In client
     */
    private void googleInitialize(Context context) {
        // Asking for an ID token for the web client ID makes the sign-in result carry a token
        // issued for that client, alongside the email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.APP_default_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
    }

    private void facebookInitialize(Context context) {
        // A new CallbackManager on every init; any earlier instance that other code holds is no
        // longer the one in this field.
        mCallbackManager = CallbackManager.Factory.create();
    }

    /**
     * Despite the name, this method only fetches the FCM token and logs it; the token is not
     * stored or sent anywhere here. The fetch starts on the handler's thread.
     */
    public void sendFCMTokenToServer() {
        Runnable backgroundTask = () -> {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.w("PushNotificationService", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        String token = task.getResult();
                        Log.d("PushNotificationService SDK", "Token: " + token);
                    });
        };
        handler.post(backgroundTask);
    }

    /**
     * Writes the Firebase Analytics app instance ID into FirebaseID when the task succeeds. It
     * needs mFirebaseAnalytics, which init creates before calling this.
     */
    public void GetID() {
        Runnable backgroundTask = () -> {
            mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.w("FirebaseAnalytics", "Fetching FCM registration token failed", task.getException());
                    return;
                }
                FirebaseID = task.getResult();
                Log.d("App Instance", "ID: " + FirebaseID);
            });
        };
        handler.post(backgroundTask);
    }


    // Show login dialog
    public void login() {
        // Dialogs must be created on the UI thread, so all work is moved there through the
        // Activity that appContext resolves to.
        Activity activity = Utilities.getActivity(appContext);
        activity.runOnUiThread(() -> {
            String token = DatabaseHelper.getInstance().getAccessToken();
            // With no stored token the login dialog opens right away. Otherwise the token is
            // checked by loading the user's info, and an error from that call falls back to the
            // login dialog.
            if (token.isEmpty())
            {
                dialog = new LoginDialog(appContext);
                dialog.show();
            } else {
                UserInfoAPI apicall = new UserInfoAPI(appContext);
                apicall.setListener(new UserInformationResponseListener() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        // The returned UserLogin reuses the stored token, since no new token is
                        // issued on this path.
                        UserLogin user = new UserLogin(userInfo.getUserId(), token, userInfo.getUsername());
                        // All of the success handling depends on authCallback, so before init has
                        // wrapped a listener, a valid token produces no visible result.
                        if (authCallback != null)
                        {
                            // authCallback is the bubble wrapper, so this also shows the floating
                            // bubble before the game's own listener runs.
                            authCallback.onLoginSuccess(user);
                            String welcomeMessage;
                            try {
                                // The resource is a format string with one placeholder for the
                                // username. A missing resource or a format mismatch falls back to
                                // a plain English greeting.
                                welcomeMessage = String.format(appContext.getString(R.string.APP_welcome_user_messages), userInfo.getUsername());
                            } catch (Exception e) {
                                welcomeMessage = "Welcome " + userInfo.getUsername();
                                Log.e(TAG, "Error getting welcome message resource: " + e.getMessage());
                            }
                            CustomToast.makeText(appContext, welcomeMessage, 3).show();

                            handleAskLinkAccountWithNextId(userInfo);

                            // Track login event
                            getInstance().trackEventReg("{\"event\":\"login\"}", userInfo.getUserId(), LoginType.NEXT_ID);

                            // TikTok login event - sadece TikTok hazırsa
                            if (isTikTokReady()) {
                                TikTokBusinessSdk.trackTTEvent(EventName.LOGIN);
                            }

                            // TikTok identify user
                            identifyUserToTikTok(String.valueOf(userInfo.getUserId()), userInfo.getUsername(), "", userInfo.getEmail());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        dialog = new LoginDialog(appContext);
                        dialog.show();
                    }
                });
                apicall.Request();
            }
        });
    }

    /**
     * Follows the same token check as login, but reports to the given listener through
     * LoginThanhCong and LoginThatBai instead of authCallback. It sends no login tracking event.
     * The listener is also registered with AccountListenerService for other code to call.
     */
    public void loginCallBack(LoginCallBack listener) {
        AccountListenerService.getInstance().setLoginCallBack(listener);

        Activity activity = Utilities.getActivity(appContext);
        activity.runOnUiThread(() -> {
            String token = DatabaseHelper.getInstance().getAccessToken();
            if (token.isEmpty())
            {
                dialog = new LoginDialog(appContext);
                dialog.show();
            } else {
                UserInfoAPI apicall = new UserInfoAPI(appContext);
                apicall.setListener(new UserInformationResponseListener() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        UserLogin user = new UserLogin(userInfo.getUserId(), token, userInfo.getUsername());
                        if (listener != null)
                        {
                            listener.LoginThanhCong(user);
                            // Shown directly here because authCallback, whose wrapper would show
                            // the bubble, is not called on this path.
                            showFloatingBubble();
                            String welcomeMessage = String.format(appContext.getString(R.string.APP_welcome_user_messages), userInfo.getUsername());
                            CustomToast.makeText(appContext, welcomeMessage, 3).show();

                            handleAskLinkAccountWithNextId(userInfo);

                            // TikTok identify user
                            identifyUserToTikTok(String.valueOf(userInfo.getUserId()), userInfo.getUsername(), "", userInfo.getEmail());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (listener != null)
                        {
                            // The listener is told about the failure first, then the user is
                            // offered the login dialog.
                            listener.LoginThatBai(message);
                        }
                        dialog = new LoginDialog(appContext);
                        dialog.show();
                    }
                });
                apicall.Request();
            }
        });
    }

    /**
     * Track event and send to Firebase + TikTok + Adjust trackers
     *
     * Supported event types:
     * - "empty_event" & "empty_event2": Adjust-only events, skipped for Firebase/TikTok/Facebook
     * - Other events: Standard Firebase + Facebook + TikTok + Adjust tracking
     *
     * @param jsonValue JSON containing event data
     */
    public void trackEvent(String jsonValue) {
        try {
            JSONObject json = new JSONObject(jsonValue);
            // optString returns "" when the key is missing, so such input is tracked under an
            // empty event name instead of being rejected.
            String event = json.optString("event");
            // For example, {"event":"empty_event"} reaches only Adjust. {"event":"tutorial"} goes
            // to Firebase and Facebook, TikTok and Adjust, and Adjust uses the default fallback
            // token unless Remote Config maps "tutorial".
            if (isAdjustOnlyEvent(event)) {
                sendEventToAdjust(event);
            } else {
                sendEventToFirebase(event);
                sendEventToTikTok(event);
                sendEventToAdjust(event);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON in trackEvent: " + e.getMessage());
        }
    }

    /**
     * Track event with detailed user/role data and send to Firebase + TikTok + Adjust trackers
     *
     * Supported event types:
     * - "level_achieved": Firebase uses "level_up", FB uses "fb_mobile_level_achieved"
     * - "empty_event" & "empty_event2": Adjust-only events, skipped for Firebase/TikTok/Facebook
     * - Other events: Standard Firebase + Facebook + TikTok + Adjust tracking
     *
     * @param jsonValue JSON containing detailed event data (upload_type, user_name, uidaccount, area, level, user_id, vip)
     */
    public void trackEventRole(String jsonValue) {
        // Input keys map to different roles: upload_type is the event name, uidaccount the user
        // id, area the server id and user_id the role id.
        try {
            JSONObject json = new JSONObject(jsonValue);
            String uploadType = json.optString("upload_type");
            String name = json.optString("user_name");
            String uid_rf = json.optString("uidaccount");
            String serverId = json.optString("area");
            String level = json.optString("level");
            String roleId = json.optString("user_id");
            String vip = json.optString("vip");

            // Remember last role context
            rememberRole(serverId, roleId);

            if (isAdjustOnlyEvent(uploadType)) {
                sendEventToAdjustRole(uploadType, name, uid_rf, level, roleId, vip, serverId);
            } else {
                // For upload_type "level_achieved", Firebase gets "level_up", Facebook gets
                // "fb_mobile_level_achieved", TikTok gets ACHIEVE_LEVEL and Adjust gets the token
                // mapped to "level_achieved".
                sendEventToFirebaseRole(uploadType, name, uid_rf, level, roleId, vip, serverId);
                sendEventToTikTokRole(uploadType, name, uid_rf, level, roleId, vip, serverId);
                sendEventToAdjustRole(uploadType, name, uid_rf, level, roleId, vip, serverId);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON in trackEvent: " + e.getMessage());
        }
    }

    /**
     * Send detailed event data to Firebase and Facebook with enhanced parameters
     */
    private void sendEventToFirebaseRole(String eventName, String name, String uid_rf, String level, String roleId, String vip, String serverId) {
        String deviceId = GAID != null ? GAID : Utilities.getDeviceId(appContext);
        String countryCode = getCountryCode();

        // level and vip are parsed by the caller but are not put in this bundle; only the TikTok
        // and Adjust role events carry them.
        Bundle params = new Bundle();
        params.putString("country_type", countryCode);
        params.putString("device_id", deviceId);
        params.putString("user_id", uid_rf);
        params.putString("role_id", roleId);
        params.putString("role_name", name);
        params.putString("server_id", serverId);

        String firebaseEventName = eventName;
        String fbEventName = eventName;
        // Only "level_achieved" is renamed. Every other name, such as "create_role", is sent
        // unchanged to both Firebase and Facebook.
        if ("level_achieved".equals(eventName)) {
            firebaseEventName = "level_up";
            fbEventName = "fb_mobile_level_achieved";
        }

        Log.d(TAG, "Send Event Role - Original: " + eventName +
                ", Firebase: " + firebaseEventName +
                ", Facebook: " + fbEventName +
                ", Device: " + deviceId +
                ", Country: " + countryCode + ", user_id: " + uid_rf + ", role_id: " + roleId + ", role_name: " + name + ", server_id: " + serverId);

        mFirebaseAnalytics.logEvent(firebaseEventName, params);
        fbLogger.logEvent(fbEventName, params);
    }

    /**
     * Track event with user registration data and send to Firebase + Adjust
     *
     * Supported event types:
     * - "complete_registration": Firebase uses "sign_up", FB uses "fb_mobile_complete_registration"
     * - "empty_event" & "empty_event2": Adjust-only events
     * - Other events: Standard Firebase + Facebook + Adjust tracking
     *
     * @param jsonValue JSON containing event name
     * @param userId User ID
     * @param userType Login provider type
     */
    public void trackEventReg(String jsonValue, int userId, LoginType userType) {
        // Unlike trackEvent and trackEventRole, this path sends nothing to TikTok.
        try {
            JSONObject json = new JSONObject(jsonValue);
            String eventName = json.optString("event");
            if (isAdjustOnlyEvent(eventName)) {
                sendEventToAdjustReg(eventName, userId , userType);
            } else {
                sendEventToFirebaseReg(eventName, userId , userType);
                sendEventToAdjustReg(eventName, userId , userType);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON in trackEvent: " + e.getMessage());
        }
    }

    /**
     * Track purchase event and send to Firebase + TikTok + Adjust
     */
    public void trackEventPurchase(String jsonValue, String userId, String roleId, String serverId, String level, String value, String currency, String itemId, String itemCategory, String orderId) {
        try {
            JSONObject json = new JSONObject(jsonValue);
            String eventName = json.optString("event");

            // value must be a decimal string such as "4.99", and Float.valueOf throws
            // NumberFormatException otherwise, which is not a JSONException. The three sends run
            // in order, so an exception thrown in the Firebase step stops the TikTok and Adjust
            // steps.
            sendEventToFirebasePurchase(eventName, userId, roleId, serverId, level, Float.valueOf(value), currency, itemId, itemCategory, orderId);

            // TikTok purchase event
            sendEventToTikTokPurchase(eventName, userId, roleId, serverId, level, Float.valueOf(value), currency, itemId, itemCategory, orderId);

            // Adjust purchase event
            sendEventToAdjustPurchase(eventName, userId, roleId, serverId, level, Float.valueOf(value), currency, itemId, itemCategory, orderId);
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON in trackEvent: " + e.getMessage());
        }
    }

    /**
     * Send purchase event to Firebase with enhanced parameters including device info and level tracking
     */
    private void sendEventToFirebasePurchase(String eventName, String userId, String roleId, String serverId, String level, Float value, String currency, String itemId, String itemCategory, String orderId) {
        String deviceId = GAID != null ? GAID : Utilities.getDeviceId(appContext);
        String countryCode = getCountryCode();

        Bundle params = new Bundle();
        params.putString("country_type", countryCode);
        params.putString("device_id", deviceId);
        params.putString("user_id", userId);

        // Add level tracking parameters
        params.putString("role_id", roleId);
        params.putString("server_id", serverId);
        params.putString("level", level);

        // Purchase event parameters
        params.putFloat("value", value);
        params.putString("currency", currency);
        params.putString("item_id", itemId);
        params.putString("item_category", itemCategory);
        params.putString("orderId", orderId);

        // Facebook-specific parameters
        params.putString("fb_currency", currency);
        params.putString("fb_content_type", "foxcoin");

        // Convert Float to BigDecimal for Facebook SDK
        BigDecimal fbValue =  new BigDecimal(value.floatValue());
        // Currency.getInstance needs an ISO 4217 code such as "USD" and throws
        // IllegalArgumentException for anything else, before either purchase event is logged.
        Currency fbCurrency = Currency.getInstance(currency);
        fbLogger.logPurchase(fbValue, fbCurrency, params);

        Log.d(TAG, "Send Event Purchase: " + eventName +
                ", Device: " + deviceId +
                ", Country: " + countryCode + ", user_id: " + userId + ", role_id: " + roleId + ", role_name: " + itemId + ", server_id: " + serverId);

        // The Firebase event keeps the caller's name from the JSON, while Facebook receives a
        // standard purchase through logPurchase above with the same bundle.
        mFirebaseAnalytics.logEvent(eventName, params);
    }

    /**
     * Send event to Firebase and Facebook with FoxSDK enhanced parameters
     */
    private void sendEventToFirebaseReg(String eventName, int userId, LoginType userType) {
        String deviceId = GAID != null ? GAID : Utilities.getDeviceId(appContext);
        String countryCode = getCountryCode();

        Bundle params = new Bundle();
        params.putString("country_type", countryCode);
        params.putString("device_id", deviceId);
        // user_id is stored as an int here, unlike the string ids in the role and purchase
        // bundles. user_type is the enum constant name, for example "GOOGLE".
        params.putInt("user_id", userId);
        params.putString("user_type", String.valueOf(userType));

        String firebaseEventName = eventName;
        String fbEventName = eventName;

        // "complete_registration" becomes FirebaseAnalytics.Event.SIGN_UP and
        // "fb_mobile_complete_registration". Other names, such as "login", pass through unchanged.
        if ("complete_registration".equals(eventName)) {
            firebaseEventName = FirebaseAnalytics.Event.SIGN_UP;
            fbEventName = "fb_mobile_complete_registration";
        }

        Log.d(TAG, "Send Event - Original: " + eventName +
                ", Firebase: " + firebaseEventName +
                ", Facebook: " + fbEventName +
                ", Device: " + deviceId +
                ", Country: " + countryCode +
                ", user_type: " + userType + ", user_id: " + userId);

        mFirebaseAnalytics.logEvent(firebaseEventName, params);
        fbLogger.logEvent(fbEventName, params);
    }

    // Helper method to get country code
    private String getCountryCode() {
        // Every event's country_type comes from here: the ISO country code of the current mobile
        // network. It can be empty, for example with no SIM or network, and is null only when the
        // telephony service is unavailable.
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getNetworkCountryIso();
        }
        return null;
    }

    /**
     * Send simple event to Firebase and Facebook with basic device parameters
     */
    private void sendEventToFirebase(String eventName) {
        String deviceId = GAID != null ? GAID : Utilities.getDeviceId(appContext);
        String countryCode = getCountryCode();

        Bundle params = new Bundle();
        params.putString("country_type", countryCode);
        params.putString("device_id", deviceId);

        Log.d(TAG, "Send Event: " + eventName +
                ", Device: " + deviceId +
                ", Country: " + countryCode);

        mFirebaseAnalytics.logEvent(eventName, params);
        fbLogger.logEvent(eventName, params);
    }

    // Track TikTok event
    private void sendEventToTikTok(String event) {
        try {
            Log.d("TikTokSDK", "Sending event to TikTok: " + event);

            // The event name is used both as the TikTok event type and as an "event_name"
            // property; the empty second argument is the event ID.
            TTBaseEvent ttEvent = TTBaseEvent.newBuilder(event, "")
                    .addProperty("event_name", event)
                    .addProperty("country_type", getCountryCode())
                    .addProperty("device_id", GAID != null ? GAID : Utilities.getDeviceId(appContext))
                    .build();

            TikTokBusinessSdk.trackTTEvent(ttEvent);

        } catch (Exception e) {
            Log.e("TikTokSDK", "Error sending event to TikTok: " + e.getMessage(), e);
        }
    }

    private void sendEventToAdjust(String event) {
        // Events arriving before the Remote Config callback has run initAdjustSdk, or while Adjust
        // is disabled, are dropped rather than queued.
        if (!isAdjustEnabled) {
            Log.d("AdjustSDK", "Adjust is disabled, skipping event: " + event);
            return;
        }
        try {
            // An exception while building or tracking, including from getAdjustEventToken, is
            // caught below, so a tracking failure never reaches the game.
            AdjustEvent adjustEvent = new AdjustEvent(getAdjustEventToken(event));

            // Event identification
            adjustEvent.addCallbackParameter("event_name", event);

            // Device and user info
            adjustEvent.addCallbackParameter("device_id", GAID != null ? GAID : Utilities.getDeviceId(appContext));

            // The stored user id is added only when it is positive, so events sent while logged
            // out carry no uid_rf.
            int uid = DatabaseHelper.getInstance().getUserId();
            if (uid > 0) {
                adjustEvent.addCallbackParameter("uid_rf", String.valueOf(uid));
            }

            // Common device parameters
            addCommonDeviceParameters(adjustEvent);

            Adjust.trackEvent(adjustEvent);
            Log.d("AdjustSDK", "Sending event to Adjust: " + event + " with extended parameters");

        } catch (Exception e) {
            Log.e("AdjustSDK", "Error sending event to Adjust: " + e.getMessage());
        }
    }

    // Add common device parameters to AdjustEvent
    private void addCommonDeviceParameters(AdjustEvent adjustEvent) {
        // Timestamp
        adjustEvent.addCallbackParameter("timestamp", String.valueOf(System.currentTimeMillis()));

        // Package name
        adjustEvent.addCallbackParameter("package", appContext.getPackageName());

        // Game version
        adjustEvent.addCallbackParameter("game_version", getGameVersion());

        // Device information
        adjustEvent.addCallbackParameter("device_model", Build.MANUFACTURER + " - " + Build.MODEL);
        adjustEvent.addCallbackParameter("os", "Android");
        adjustEvent.addCallbackParameter("os_version", Build.VERSION.RELEASE);
        adjustEvent.addCallbackParameter("network_type", getNetworkType());
        // Byte counts for the data partition, from getFreeDiskSize and getTotalDiskSize; both send
        // "0" when StatFs fails.
        adjustEvent.addCallbackParameter("free_disk_size", String.valueOf(getFreeDiskSize()));
        adjustEvent.addCallbackParameter("total_disk_size", String.valueOf(getTotalDiskSize()));
        adjustEvent.addCallbackParameter("country_code", getCountryCode());
    }

    // Track Adjust role-specific event with detailed parameters
    private void sendEventToAdjustRole(String uploadType, String name, String uid_rf, String level, String roleId, String vip, String serverId) {
        if (!isAdjustEnabled) {
            Log.d("AdjustSDK", "Adjust is disabled, skipping role event: " + uploadType);
            return;
        }
        try {
            AdjustEvent adjustEvent = new AdjustEvent(getAdjustEventToken(uploadType));

            // Event identification
            adjustEvent.addCallbackParameter("event_name", uploadType);

            // Device and user info
            adjustEvent.addCallbackParameter("device_id", GAID != null ? GAID : Utilities.getDeviceId(appContext));
            // user_id carries the game's uidaccount value, while uid_rf below is this SDK's stored
            // user id.
            adjustEvent.addCallbackParameter("user_id", String.valueOf(uid_rf));

            int uid = DatabaseHelper.getInstance().getUserId();
            if (uid > 0) {
                adjustEvent.addCallbackParameter("uid_rf", String.valueOf(uid));
            }

            // Role-specific parameters
            adjustEvent.addCallbackParameter("role_id", roleId);
            adjustEvent.addCallbackParameter("role_name", name);
            adjustEvent.addCallbackParameter("server_id", serverId);
            adjustEvent.addCallbackParameter("level", level);
            adjustEvent.addCallbackParameter("vip", vip);

            // Common device parameters
            addCommonDeviceParameters(adjustEvent);

            Adjust.trackEvent(adjustEvent);
            Log.d("AdjustSDK", "Sending role event to Adjust: " + uploadType + " with extended parameters");

        } catch (Exception e) {
            Log.e("AdjustSDK", "Error sending role event to Adjust: " + e.getMessage());
        }
    }

    // Track Adjust purchase event
    private void sendEventToAdjustPurchase(String event, String userId, String roleId, String serverId, String level, Float value, String currency, String itemId, String itemCategory, String orderId) {
        if (!isAdjustEnabled) {
            Log.d("AdjustSDK", "Adjust is disabled, skipping purchase event: " + event);
            return;
        }
        try {
            AdjustEvent adjustEvent = new AdjustEvent(getAdjustEventToken(event));

            // Revenue tracking
            adjustEvent.setRevenue(value.doubleValue(), currency);

            // Event identification
            adjustEvent.addCallbackParameter("event_name", event);

            // Device and user info
            adjustEvent.addCallbackParameter("device_id", GAID != null ? GAID : Utilities.getDeviceId(appContext));
            adjustEvent.addCallbackParameter("user_id", userId);

            // uid_rf parameter
            int uid = DatabaseHelper.getInstance().getUserId();
            if (uid > 0) {
                adjustEvent.addCallbackParameter("uid_rf", String.valueOf(uid));
            }

            // Purchase-specific parameters
            adjustEvent.addCallbackParameter("role_id", roleId);
            adjustEvent.addCallbackParameter("server_id", serverId);
            adjustEvent.addCallbackParameter("level", level);
            adjustEvent.addCallbackParameter("item_id", itemId);
            adjustEvent.addCallbackParameter("item_category", itemCategory);
            adjustEvent.addCallbackParameter("order_id", orderId);

            // Common device parameters
            addCommonDeviceParameters(adjustEvent);

            Adjust.trackEvent(adjustEvent);
            Log.d("AdjustSDK", "Sending purchase event to Adjust: " + event +
                    ", value: " + value + " " + currency + " with extended parameters");

        } catch (Exception e) {
            Log.e("AdjustSDK", "Error sending purchase event to Adjust: " + e.getMessage());
        }
    }

    // Get network type
    private String getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    // Maps the legacy connection type to a label; VPN, Bluetooth and other types
                    // become "Other".
                    switch (activeNetwork.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                            return "WiFi";
                        case ConnectivityManager.TYPE_MOBILE:
                            return "Mobile";
                        case ConnectivityManager.TYPE_ETHERNET:
                            return "Ethernet";
                        default:
                            return "Other";
                    }
                }
            }
        } catch (Exception e) {
            Log.e("GameSDK", "Error getting network type: " + e.getMessage());
        }
        // Reached when there is no active connected network or the lookup threw, so Adjust gets an
        // empty network_type in those cases.
        return "";
    }

    private long getFreeDiskSize() {
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            // Bytes available to the app on the data partition; 0 means the lookup failed.
            return stat.getAvailableBytes();
        } catch (Exception e) {
            Log.e("GameSDK", "Error getting free disk size: " + e.getMessage());
            return 0;
        }
    }

    private long getTotalDiskSize() {
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            return stat.getTotalBytes();
        } catch (Exception e) {
            Log.e("GameSDK", "Error getting total disk size: " + e.getMessage());
            return 0;
        }
    }

    private String getGameVersion() {
        try {
            // versionName from the manifest; "unknown" is returned when the package lookup throws.
            return appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e("GameSDK", "Error getting game version: " + e.getMessage());
            return "unknown";
        }
    }

    // Check if event is Adjust-only (no Firebase/TikTok/Facebook tracking)
    private boolean isAdjustOnlyEvent(String eventName) {
        // Exact, case-sensitive match, so "Empty_Event" is tracked everywhere as a normal event.
        return "empty_event".equals(eventName) || "empty_event2".equals(eventName);
    }

    // Get device info as JSON string
    private String getDeviceInfoJson() {
        // Holds the same device fields as addCommonDeviceParameters, but disk sizes stay numbers
        // instead of strings. "{}" is returned on any error.
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("model", Build.MANUFACTURER + " - " + Build.MODEL);
            deviceInfo.put("os", "Android");
            deviceInfo.put("version", Build.VERSION.RELEASE);
            deviceInfo.put("network_type", getNetworkType());
            deviceInfo.put("free_disk_size", getFreeDiskSize());
            deviceInfo.put("total_disk_size", getTotalDiskSize());
            deviceInfo.put("country_code", getCountryCode());
            return deviceInfo.toString();
        } catch (Exception e) {
            Log.e("GameSDK", "Error creating device info JSON: " + e.getMessage());
            return "{}";
        }
    }

    // Adjust event tokens, loaded from Firebase Remote Config
    private Map<String, String> adjustEventTokens = new HashMap<>();
    /**
     * False until initAdjustSdk reads the enabled flag; every Adjust send and the lifecycle calls
     * in onResume and onDestroy check it.
     */
    private boolean isAdjustEnabled = false;

    // Get Adjust event token from configured tokens or fallback to defaults
    private String getAdjustEventToken(String event) {
        // Check if token is configured via remote config or manual setup
        if (adjustEventTokens.containsKey(event)) {
            return adjustEventTokens.get(event);
        }

        // Fallback tokens when none are configured
        switch (event) {
            case "complete_registration":
                return "203cwg";
            case "login":
                return "y9rf0q";
            case "level_achieved":
                return "abc126";
            case "joined_server":
                return "qjalnj";
            case "create_role":
                return "abc127";
            case "show_login_form":
                return "7v1p2f";
            case "START_CDN":
                return "6q6mlm";
            default:
                // Every name missing from both the map and the cases shares this one default
                // token.
                return "abc999";
        }
    }

    // TikTok SDK readiness flag
    private boolean isTikTokReady = false;

    // Track TikTok role-specific event with detailed parameters
    private void sendEventToTikTokRole(String uploadType, String name, String uid_rf, String level, String roleId, String vip, String serverId) {
        try {
            Log.d("TikTokSDK", "Sending role event to TikTok: " + uploadType);

            // Map event types to TikTok event types
            String tiktokEventName = uploadType;
            // Only these two names are mapped to TikTok standard events; any other upload_type is
            // sent under its own name.
            if ("level_achieved".equals(uploadType)) {
                tiktokEventName = EventName.ACHIEVE_LEVEL.toString();
            } else if ("create_role".equals(uploadType)) {
                tiktokEventName = EventName.CREATE_ROLE.toString();
            }

            // Create TikTok event with role-specific parameters
            TTBaseEvent ttEvent = TTBaseEvent.newBuilder(tiktokEventName, "")
                    .addProperty("country_type", getCountryCode())
                    .addProperty("device_id", GAID != null ? GAID : Utilities.getDeviceId(appContext))
                    .addProperty("user_id", uid_rf)
                    .addProperty("role_id", roleId)
                    .addProperty("role_name", name)
                    .addProperty("server_id", serverId)
                    .addProperty("level", level)
                    .addProperty("vip", vip)
                    .build();

            TikTokBusinessSdk.trackTTEvent(ttEvent);

        } catch (Exception e) {
            Log.e("TikTokSDK", "Error sending role event to TikTok: " + e.getMessage(), e);
        }
    }

    // Track TikTok purchase event
    private void sendEventToTikTokPurchase(String event, String userId, String roleId, String serverId, String level, Float value, String currency, String itemId, String itemCategory, String orderId) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("country_type", getCountryCode());
            eventData.put("device_id", GAID != null ? GAID : Utilities.getDeviceId(appContext));
            eventData.put("user_id", userId);
            eventData.put("role_id", roleId);
            eventData.put("server_id", serverId);
            eventData.put("level", level);
            eventData.put("value", value);
            eventData.put("currency", currency);
            eventData.put("item_id", itemId);
            eventData.put("item_category", itemCategory);
            eventData.put("order_id", orderId);

            TTPurchaseEvent purchaseEvent = TTPurchaseEvent.newBuilder()
                    .setDescription(itemId)
                    .setCurrency(TTContentsEventConstants.Currency.valueOf(currency))
                    .setValue(value.floatValue())
                    .setContents(TTContentParams.newBuilder()
                            .setContentId(itemId)
                            .setContentCategory(itemCategory)
                            .setBrand("foxcoin")
                            .setPrice(value.floatValue())
                            .setQuantity(1)
                            .setContentName("foxcoin")
                            .build())
                    .setContentType("inapp")
                    .build();

            TikTokBusinessSdk.trackTTEvent(purchaseEvent);

        } catch (Exception e) {
            Log.e("TikTokSDK", "Error sending purchase event to TikTok: " + e.getMessage());
        }
    }

    // Ask user to link with NextID account
    private void handleAskLinkAccountWithNextId(UserInfo userInfo) {
        // The prompt appears only for accounts not yet linked. Choosing Connect opens the link
        // dialog, and failures while building the dialog are only logged.
        if (!userInfo.isLinkNextId()) {
            try {
                new OkamiAlertDialog(appContext)
                    .title(R.string.APP_ask_link_nextId_title)
                    .message(R.string.APP_ask_link_nextId_content)
                    .positive(R.string.Connect, () -> new LinkAccountWithNextIdDialog(appContext).show())
                    .negative(R.string.CANCEL, null)
                    .show();
            } catch (Exception e) {
                Log.e(TAG, "Error creating dialog: " + e.getMessage());
            }
        }
    }

    // Show user information dialog
    public void showInfo() {
        Activity activity = Utilities.getActivity(appContext);
        activity.runOnUiThread(() -> {
            // The user info request acts as a check that the session works. The dialog is created
            // without the returned userInfo, and a failure only shows the server's message as a
            // toast.
            UserInfoAPI apicall = new UserInfoAPI(appContext);
            apicall.setListener(new UserInformationResponseListener() {
                @Override
                public void onSuccess(UserInfo userInfo) {
                    dialog = new UserInformationDialog(appContext);
                    dialog.show();
                }

                @Override
                public void onError(String message) {
                    Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                }
            });
            apicall.Request();
        });
    }

    // Copy text to clipboard
    public void setClipboard(String text) {
        // Passes appContext along, so the call needs init to have run.
        Utilities.setClipboard(appContext, text);
    }

    // Logout user
    public void logout() {
        LoginType login_type = DatabaseHelper.getInstance().getLoginType();

        // Reset TikTok identity first
        TikTokBusinessSdk.logout();

        switch (login_type) {
            case GOOGLE:
                // For Google, local data is cleared and onLogoutSuccess fires only once signOut
                // completes, so the game is notified later, not during this call.
                mGoogleSignInClient.signOut().addOnCompleteListener(task -> {
                    mAuth.signOut();
                    DatabaseHelper.getInstance().clearDatabase();
                    if (authCallback != null) {
                        authCallback.onLogoutSuccess();
                    }
                });
                break;
            // Facebook and the other types finish synchronously. The default branch, used for
            // guest and other logins, only clears the local store and does not call mAuth.signOut.
            case FACEBOOK:
                mLoginManager.logOut();
                mAuth.signOut();
                DatabaseHelper.getInstance().clearDatabase();
                if (authCallback != null) {
                    authCallback.onLogoutSuccess();
                }
                break;
            default:
                DatabaseHelper.getInstance().clearDatabase();
                if (authCallback != null) {
                    authCallback.onLogoutSuccess();
                }
                break;
        }
    }

    // TikTok identify user helper method
    public void identifyUserToTikTok(String userId, String username, String phoneNumber, String email) {
        // Nothing is sent before TikTok is ready; there is no queue, so a login that finishes
        // before TikTok init goes unidentified.
        if (!isTikTokReady) {
            return;
        }

        try {
            // Nulls become empty strings before the TikTok identify call, so any argument may be
            // null.
            if (userId == null) userId = "";
            if (username == null) username = "";
            if (phoneNumber == null) phoneNumber = "";
            if (email == null) email = "";

            TikTokBusinessSdk.identify(userId, username, phoneNumber, email);
            Log.d("TikTokSDK", "Identified user to TikTok: " + username + " (ID: " + userId + ")");

        } catch (Exception e) {
            Log.e("TikTokSDK", "Error identifying user to TikTok: " + e.getMessage());
        }
    }

    /**
     * The host Activity has to call this from its own onActivityResult. Results are forwarded only
     * while the last shown dialog is a LoginDialog.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (dialog != null && dialog instanceof LoginDialog) {
            ((LoginDialog) dialog).onActivityResult(requestCode, resultCode, data);
        }
    }
    public void onResume()
    {
        // Balance views refresh even before init. The billing and Adjust steps below need
        // billingInApp, which only init sets.
        refreshBalanceView();
        if(billingInApp == null)
        {
            return;
        }
        billingInApp.onResume();
        if (isAdjustEnabled) {
            Adjust.onResume();
        }
    }
    public void onDestroy() {
        // The bubble is removed first so it is not left attached to a dying Activity. Adjust is
        // told the app paused, since there is no separate onPause hook here.
        hideFloatingBubble();
        if(billingInApp == null)
        {
            return;
        }
        billingInApp.onDestroy();
        if (isAdjustEnabled) {
            Adjust.onPause();
        }
    }
    /**
     * Package-private; rebuilt for the current Activity on each init.
     */
    LoadingDialog loadingDialog;
    public void payment(String productId, String serverId, String roleId, String roleName) {

        // All the billing methods below delegate to billingInApp, so they need init to have run
        // first.
        billingInApp.payment(productId, serverId, roleId, roleName);
    }

    // Payment with result listener
    public void payment(String productId, String serverId, String roleId, String roleName, PaymentResponseListener listener) {
        billingInApp.payment(productId, serverId, roleId, roleName, listener);
    }

    // Get formatted product price for UI display
    public void getInAppProductPrice(String productId, GooglePlayBillingService.ProductPriceListener listener) {
        billingInApp.getProductPrice(productId, listener);
    }

    // Get all product prices at once
    public void getInAppAllProductPrices(String[] productIds, GooglePlayBillingService.AllPricesListener listener) {
        billingInApp.getAllProductPrices(productIds, listener);
    }

    /**
     * For example, '["a","b"]' gives {"a","b"}, while "[]", an empty string or malformed JSON
     * gives DEFAULT_TOPUP_PRODUCT_IDS. Before init the defaults are returned without reading
     * appContext.
     */
    public String[] getTopupProductIds() {
        if (mFirebaseRemoteConfig == null) {
            return DEFAULT_TOPUP_PRODUCT_IDS;
        }

        String packageName = appContext.getPackageName();
        String topupProductIdsJson = mFirebaseRemoteConfig.getString(
                getValidRemoteConfigKey(packageName, "topup_product_ids")
        );
        if (topupProductIdsJson == null || topupProductIdsJson.isEmpty()) {
            return DEFAULT_TOPUP_PRODUCT_IDS;
        }

        try {
            JSONArray jsonArray = new JSONArray(topupProductIdsJson);
            String[] ids = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                ids[i] = jsonArray.getString(i);
            }
            return ids.length > 0 ? ids : DEFAULT_TOPUP_PRODUCT_IDS;
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse topup_product_ids from Remote Config: " + e.getMessage());
            return DEFAULT_TOPUP_PRODUCT_IDS;
        }
    }

    // Helper methods for Remote Config
    public String getRemoteConfigString(String key) {
        // Keys are used as given, without the package prefix that the SDK's own reads add. Before
        // init the three getters return "", false and 0.
        return mFirebaseRemoteConfig != null ? mFirebaseRemoteConfig.getString(key) : "";
    }

    public boolean getRemoteConfigBoolean(String key) {
        return mFirebaseRemoteConfig != null ? mFirebaseRemoteConfig.getBoolean(key) : false;
    }

    public long getRemoteConfigLong(String key) {
        return mFirebaseRemoteConfig != null ? mFirebaseRemoteConfig.getLong(key) : 0;
    }

    // Refresh Remote Config and reload Adjust event tokens
    public void forceRefreshRemoteConfig() {
        if (mFirebaseRemoteConfig != null) {
            // fetch(3600) serves cached values if the last fetch was under an hour ago. Only the
            // Adjust event tokens reload afterwards; TikTok and Adjust are not initialized again,
            // so their enabled state does not change.
            mFirebaseRemoteConfig.fetch(3600)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activate().addOnCompleteListener(activated -> {
                                Log.d("RemoteConfig", "Force refresh completed successfully");
                                loadAdjustEventTokensFromRemoteConfig();
                            });
                        } else {
                            Log.e("RemoteConfig", "Force refresh failed");
                        }
                    });
        }
    }

    // Send event to Adjust with enhanced parameters including uid_rf and device info
    private void sendEventToAdjustReg(String eventName, int userId, LoginType userType) {
        if (!isAdjustEnabled) {
            Log.d("AdjustSDK", "Adjust is disabled, skipping event: " + eventName);
            return;
        }
        try {
            AdjustEvent adjustEvent = new AdjustEvent(getAdjustEventToken(eventName));
            // Both user_id and uid_rf come from the stored user id; the userId argument appears
            // only in the log line.
            int uid = DatabaseHelper.getInstance().getUserId();
            int uid_rf = DatabaseHelper.getInstance().getUserId();
            if (uid_rf > 0) {
                adjustEvent.addCallbackParameter("uid_rf", String.valueOf(uid_rf));
            }

            // Event identification
            adjustEvent.addCallbackParameter("event_name", eventName);

            // User and device identification
            adjustEvent.addCallbackParameter("device_id", GAID != null ? GAID : Utilities.getDeviceId(appContext));
            adjustEvent.addCallbackParameter("user_id", String.valueOf(uid));
            adjustEvent.addCallbackParameter("user_type", String.valueOf(userType));

            // Common device parameters
            addCommonDeviceParameters(adjustEvent);

            Adjust.trackEvent(adjustEvent);
            Log.d("AdjustSDK", "Sending event to Adjust: " + eventName +
                  ", user_id: " + userId + ", user_type: " + userType + " with extended parameters");

        } catch (Exception e) {
            Log.e("AdjustSDK", "Error sending event to Adjust: " + e.getMessage());
        }
    }

    // Get coin balance for specific characterId
    public void getCoinBalance(String characterId, String accountId) {
        Activity activity = Utilities.getActivity(appContext);
        activity.runOnUiThread(() -> {
            String token = DatabaseHelper.getInstance().getAccessToken();
            // Does nothing while logged out. The character and account arguments are not passed to
            // GetCoinAPI, and the balance is only logged, so the caller gets no result back.
            if (token.isEmpty())
            {
                return;
            } else {
                GetCoinAPI apicall = new GetCoinAPI(appContext);
                apicall.setListener(new CoinResponseListener() {

                    @Override
                    public void onSuccess(long amount) {
                        Log.d(TAG, "Coin balance retrieved successfully: " + amount);
                    }

                    @Override
                    public void onError(String message) {
                        Log.e(TAG, "Failed to get coin balance: " + message);
                    }
                });
                apicall.Request();
            }
        });
    }
    public void payGame(String coin, String characterId, String roleId, String serverId, String rechargeId) {
        Activity activity = Utilities.getActivity(appContext);
        activity.runOnUiThread(() -> {
            String token = DatabaseHelper.getInstance().getAccessToken();
            if (token.isEmpty())
            {
                Log.e(TAG, "Access token is empty, cannot process payment");
                return;
            }

            Log.d(TAG, "Starting payment - roleId: " + roleId + ", serverId: " + serverId +
                  ", rechargeId: " + rechargeId);

            // Only roleId, serverId and rechargeId go to PayGameAPI; coin and characterId are not
            // used. Success and failure are only logged.
            PayGameAPI apicall = new PayGameAPI(appContext, roleId, serverId, rechargeId);
            apicall.setListener(new PaymentResponseListener() {
                @Override
                public void onSuccess(String message) {
                    Log.d(TAG, "Payment successful: " + message);
                }

                @Override
                public void onError(String message, int errorCode) {
                    Log.e(TAG, "Payment failed - Code: " + errorCode + ", Message: " + message);
                }
            });
            apicall.Request();
        });
    }

    /**
     * Fetch SDK policy from server using SdkPolicyAPI and apply policy to current state.
     */
    public void fetchSdkPolicy() {
        // Before init there is no context for the API call, so nothing is fetched and the field
        // defaults stay: guests allowed, bubble on, Google Play only.
        if (appContext == null) {
            return;
        }
        try {
            SdkPolicyAPI api = new SdkPolicyAPI(appContext);
            api.setListener(new SdkPolicyAPI.PolicyListener() {
                @Override
                public void onPolicy(boolean allowGuest, boolean registerViaWebview, String urlWebview, String urlAgreement) {
                    policyAllowGuest = allowGuest;
                    policyRegisterViaWebview = registerViaWebview;
                    // urlAgreement is ignored; only the webview URL is kept.
                    policyUrl = urlWebview;
                }

                @Override
                public void onPayConfig(boolean webpay, boolean googleWallet, float km, float googleWalletKm) {
                    applyPayConfig(webpay, googleWallet, km, googleWalletKm);
                }

                @Override
                public void onVerifyPolicy(boolean phoneNumberVerify) {
                    applyVerifyPolicy(phoneNumberVerify);
                }

                @Override
                public void onBubblePolicy(boolean displayBubbleAvatar) {
                    applyBubblePolicy(displayBubbleAvatar);
                }

                // On error every policy field keeps its previous value.
                @Override
                public void onPolicyError() {
                }
            });
            api.Request();
        } catch (Exception e) {
            Log.e(TAG, "fetchSdkPolicy failed: " + e.getMessage());
        }
    }

    /** Apply phone number verification policy. */
    public void applyVerifyPolicy(boolean otpEnforced) {
        this.policyOtpEnforced = otpEnforced;
        Log.d(TAG, "Verify policy: otpEnforced=" + otpEnforced);
    }

    /** Apply floating bubble avatar policy. Toggles overlay on screen. */
    public void applyBubblePolicy(boolean displayBubbleAvatar) {
        boolean wasEnabled = this.policyBubbleEnabled;
        this.policyBubbleEnabled = displayBubbleAvatar;
        Log.d(TAG, "Bubble policy: enabled=" + displayBubbleAvatar);
        // Turning the policy off always hides the bubble. Turning it on shows the bubble only when
        // it was off before and a token is stored, so repeated true values cause no extra attach.
        if (!displayBubbleAvatar) {
            hideFloatingBubble();
        } else if (!wasEnabled) {
            // Only auto-show when the policy flips from disabled to enabled.
            if (!DatabaseHelper.getInstance().getAccessToken().isEmpty()) {
                showFloatingBubble();
            }
        }
    }

    public void applyPayConfig(boolean payWebpay, boolean payGooglepay, float km, float googleWalletKm) {
        // Guarantee at least one wallet path: if both flags are off, force Google Play on.
        if (!payWebpay && !payGooglepay) {
            payGooglepay = true;
        }
        this.payWebpayEnabled = payWebpay;
        this.payGooglepayEnabled = payGooglepay;
        // Multipliers are stored as received; no range check is done, so values below 1 give
        // negative bonus percentages.
        this.payWebpayKm = km;
        this.payGooglepayKm = googleWalletKm;
        Log.d(TAG, "Pay config: webpay=" + payWebpay + ", googlepay=" + payGooglepay
                + ", km=" + this.payWebpayKm + " (+" + getWebpayBonusPercent() + "%)"
                + ", gpayKm=" + this.payGooglepayKm + " (+" + getGooglepayBonusPercent() + "%)");
    }

    /** Bonus vs base price, as a whole percent. */
    public int getWebpayBonusPercent() {
        // Math.round absorbs float error: with km 1.15, (1.15f - 1f) * 100f is about 14.999998,
        // which rounds to 15. A km of 0.9 gives -10.
        return Math.round((payWebpayKm - 1f) * 100f);
    }

    public int getGooglepayBonusPercent() {
        return Math.round((payGooglepayKm - 1f) * 100f);
    }

    /** Entry point for the in-game "Top Up" button. Routes to chooser or a single provider. */
    public void startTopUpFlow(Context context, String serverId, String roleId) {
        // A null context falls back to appContext; with neither there is nothing to show a dialog
        // on, so the call does nothing.
        Context ctx = (context != null) ? context : appContext;
        if (ctx == null) {
            return;
        }
        // Stored before any dialog opens, so payment code can read getLastServerId and
        // getLastRoleId afterwards; empty arguments keep the older values.
        rememberRole(serverId, roleId);

        if (shouldShowPaymentMethodPicker()) {
            // Both enabled -> ask the user to pick a payment method first.
            new PaymentMethodDialog(ctx,
                    new PaymentMethodDialog.OnMethodSelectedListener() {
                @Override
                public void onWebPaySelected() {
                    openWebPay(ctx);
                }

                @Override
                public void onGooglePaySelected() {
                    showGooglePlayPackages(ctx, serverId, roleId);
                }

                @Override
                public void onCancelled() {
                }
            }).show();
            return;
        }

        // Only one method is enabled, skip straight to it.
        if (payWebpayEnabled && !payGooglepayEnabled) {
            openWebPay(ctx);
        } else {
            showGooglePlayPackages(ctx, serverId, roleId);
        }
    }

    /** Open the Google Play coin packages dialog. */
    private void showGooglePlayPackages(Context context, String serverId, String roleId) {
        new TopUpDialog(context, serverId, roleId).show();
    }

    /** Open the Webpay page in the browser. */
    public void openWebPay(Context context) {
        Context ctx = (context != null) ? context : appContext;
        if (ctx == null) {
            return;
        }
        try {
            QuickLoginAPI api = new QuickLoginAPI(ctx);
            String url = api.getFullUrl();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets startActivity work when ctx is not an Activity. Any failure, such as
            // no app able to open the URL, is logged and shown as the payment failure toast.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "openWebPay failed: " + e.getMessage());
            CustomToast.makeText(ctx, ctx.getString(R.string.PAYMENT_FAIL_MESSAGE), Toast.LENGTH_LONG).show();
        }
    }

    /** Registry for views that should refresh their balance. Weak refs avoid leaks. */
    public void setBalanceRefreshable(BalanceRefreshable target) {
        if (target == null) {
            return;
        }
        // Clearing first means a target registered twice is stored once, and dead references are
        // pruned at the same time.
        clearBalanceRefreshable(target);
        balanceRefreshables.add(new WeakReference<>(target));
    }

    public void clearBalanceRefreshable(BalanceRefreshable target) {
        for (WeakReference<BalanceRefreshable> ref : balanceRefreshables) {
            BalanceRefreshable current = ref.get();
            // Targets match by identity, not equals. Entries whose view has already been collected
            // are removed in the same pass.
            if (current == null || current == target) {
                balanceRefreshables.remove(ref);
            }
        }
    }

    private void refreshBalanceView() {
        for (WeakReference<BalanceRefreshable> ref : balanceRefreshables) {
            BalanceRefreshable current = ref.get();
            if (current == null) {
                balanceRefreshables.remove(ref);
                continue;
            }
            try {
                // Each call is wrapped separately so one failing view does not stop the others
                // from refreshing.
                current.reloadBalance();
            } catch (Exception e) {
                Log.e(TAG, "refreshBalanceView failed: " + e.getMessage());
            }
        }
    }

    public boolean shouldShowPaymentMethodPicker() {
        // The chooser dialog appears only when both methods are on; startTopUpFlow otherwise goes
        // straight to a single method.
        return payWebpayEnabled && payGooglepayEnabled;
    }

    public boolean isPhoneVerifyEnabled() {
        return this.policyOtpEnforced;
    }

    /**
     * Store the current role/server context.
     */
    public void setRoleInfo(String serverId, String roleId) {
        rememberRole(serverId, roleId);
    }

    private void rememberRole(String serverId, String roleId) {
        // For example, rememberRole("", "r2") keeps the previous server id and updates the role id
        // to "r2".
        if (serverId != null && !serverId.isEmpty()) {
            this.lastServerId = serverId;
        }
        if (roleId != null && !roleId.isEmpty()) {
            this.lastRoleId = roleId;
        }
    }

    /**
     * Show the floating account bubble over the game.
     * No-op when bubble policy is disabled.
     */
    public void showFloatingBubble() {
        // The policy check comes before any UI work, so a disabled policy never attaches the
        // bubble. A tap on the bubble calls openAccountPanel.
        if (!policyBubbleEnabled) {
            return;
        }
        Activity activity = Utilities.getActivity(appContext);
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                FloatingBubbleView.attach(activity, GameSDK.this::openAccountPanel);
            } catch (Exception e) {
                Log.e(TAG, "showFloatingBubble failed: " + e.getMessage());
            }
        });
    }

    /** Remove the bubble (after logout, delete account, etc.). */
    public void hideFloatingBubble() {
        // Removal is not gated on the policy, so it also works after the policy has turned the
        // bubble off.
        Activity activity = Utilities.getActivity(appContext);
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                FloatingBubbleView.detach(activity);
            } catch (Exception e) {
                Log.e(TAG, "hideFloatingBubble failed: " + e.getMessage());
            }
        });
    }

    /**
     * Open the account panel dialog; hides the bubble instead when not logged in.
     */
    public void openAccountPanel() {
        Activity activity = Utilities.getActivity(appContext);
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // The token is read on the UI thread when the tap is handled. A session that has since
            // ended hides the bubble instead of opening the panel.
            String token = DatabaseHelper.getInstance().getAccessToken();
            if (token.isEmpty()) {
                hideFloatingBubble();
                return;
            }
            try {
                AccountPanelDialog dlg = new AccountPanelDialog(activity);
                dlg.show();
            } catch (Exception e) {
                Log.e(TAG, "openAccountPanel failed: " + e.getMessage());
            }
        });
    }

    /**
     * Wrap the registered {@link AuthCallback} so bubble visibility follows
     * login, logout and account deletion.
     */
    private AuthCallback wrapAuthCallbackForBubble(AuthCallback inner) {
        // An existing wrapper is returned as it is, so repeated init calls keep a single wrapper
        // layer.
        if (inner instanceof BubbleAuthCallback) {
            return inner;
        }
        BubbleAuthCallback wrapped = new BubbleAuthCallback(inner);
        // Registering the wrapper back in AccountListenerService means other code that takes the
        // listener from there also drives the bubble.
        AccountListenerService.getInstance().setAuthListener(wrapped);
        return wrapped;
    }

    /**
     * Bubble changes happen before the inner callback runs, and a null inner callback is
     * tolerated. Only login success, logout and account deletion touch the bubble; the failure and
     * payment events are simply passed through.
     */
    private class BubbleAuthCallback implements AuthCallback {
        private final AuthCallback inner;

        BubbleAuthCallback(AuthCallback inner) {
            this.inner = inner;
        }

        @Override
        public void onLoginSuccess(UserLogin userLogin) {
            showFloatingBubble();
            if (inner != null) {
                inner.onLoginSuccess(userLogin);
            }
        }

        @Override
        public void onLoginFail(String message) {
            if (inner != null) {
                inner.onLoginFail(message);
            }
        }

        @Override
        public void onLogoutSuccess() {
            hideFloatingBubble();
            if (inner != null) {
                inner.onLogoutSuccess();
            }
        }

        @Override
        public void onDeleteAccountSuccess() {
            hideFloatingBubble();
            if (inner != null) {
                inner.onDeleteAccountSuccess();
            }
        }

        @Override
        public void onPaymentFail(String message) {
            if (inner != null) {
                inner.onPaymentFail(message);
            }
        }

        @Override
        public void onPaymentInit(String message) {
            if (inner != null) {
                inner.onPaymentInit(message);
            }
        }

        @Override
        public void onPaymentCompleted(String message) {
            if (inner != null) {
                inner.onPaymentCompleted(message);
            }
        }
    }

    /** Last remembered role/server context (may be empty). */
    public String getLastRoleId() {
        return lastRoleId;
    }

    public String getLastServerId() {
        return lastServerId;
    }

    public void deleteAccount(MessageResponseListener listener) {
        LoginType login_type = DatabaseHelper.getInstance().getLoginType();
        // Server-side deletion happens in every branch. For Google and Facebook it waits for the
        // provider step but runs whatever that step returns.
        switch (login_type) {
            case GOOGLE:
                // Revoke all of the access granted to the app.
                mGoogleSignInClient.revokeAccess().addOnCompleteListener(task -> {
                    requestDeleteAccount(listener);
                });
                break;
            case FACEBOOK:
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token != null) {
                    // Deleting /me/permissions removes the app's Facebook grants. The callback
                    // then logs out and deletes the account even if the Graph call failed. Without
                    // a current token it goes straight to deletion.
                    GraphRequest graphRequest = new GraphRequest(token, "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            mLoginManager.logOut();
                            requestDeleteAccount(listener);
                        }
                    });
                    graphRequest.executeAsync();
                } else {
                    requestDeleteAccount(listener);
                }
                break;
            default:
                requestDeleteAccount(listener);
                break;
        }
    }
    private void requestDeleteAccount(MessageResponseListener listener) {
        DeleteAccountAPI apicall = new DeleteAccountAPI(appContext);
        apicall.setListener(new MessageResponseListener() {
            @Override
            public void onSuccess(String message) {
                // Local sign-out and clearing happen only after the server confirms deletion; on
                // error local state is left as it was. The caller's listener is told before
                // authCallback hides the bubble.
                mAuth.signOut();
                DatabaseHelper.getInstance().clearDatabase();
                if (listener != null) {
                    listener.onSuccess(message);
                }
                if (authCallback != null) {
                    authCallback.onDeleteAccountSuccess();
                }
            }

            @Override
            public void onError(String message) {
                if (listener != null) {
                    listener.onError(message);
                }
            }
        });
        apicall.Request();
    }

    // Get device language in string format
    public String getDeviceLanguage() {
        // Reports the language that Utilities.getLanguageCode gives, the same value init passes to
        // setLocale.
        String languageCode = Utilities.getLanguageCode().toString();
        Log.d(TAG, "Device language detected: " + languageCode);
        return languageCode;
    }

    /**
     * Check if TikTok SDK is ready
     */
    public boolean isTikTokReady() {
        return isTikTokReady;
    }
}
