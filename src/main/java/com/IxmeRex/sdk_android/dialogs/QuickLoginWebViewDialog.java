package com.IxmeRex.sdk_android.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class QuickLoginWebViewDialog extends CustomDialog implements View.OnClickListener {

    private WebView webView;
    private final Context _context;
    private final String _url;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Read in onInitialization during onCreate, so setHeaderTitle only takes effect if called
     * before the dialog is first shown.
     */
    private int _titleRes = R.string.VERIFY_ACCOUNT_TITLE;
    /**
     * Flips once from false to true; compareAndSet lets only the first completion signal deliver a
     * callback, whether it comes from the bridge thread or from a URL.
     */
    private final AtomicBoolean handled = new AtomicBoolean(false);
    /** The page shown now, set as each page starts; only a page of _url's own site may complete. */
    private volatile Uri pageUri;

    public QuickLoginWebViewDialog(Context context, String url) {
        super(context);
        _context = context;
        _url = url;
    }

    /**
     * Lets the caller tell, for example after dismissal, whether a completion was delivered or the
     * user simply closed the dialog.
     */
    public boolean isHandled() {
        return handled.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_quicklogin_webview);

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // The back key is handled by onBackPressed below rather than by cancelling.
        setCancelable(false);

        onInitialization();
    }

    private void handleVerifyDone() {
        // The site check comes before compareAndSet, so a signal from another site doesn't use up
        // the single allowed completion.
        if (!fromOwnSite() || !handled.compareAndSet(false, true)) return;
        ((Activity) _context).runOnUiThread(() -> {
            if (onVerificationCompleteListener != null) {
                onVerificationCompleteListener.onVerificationComplete();
            }
            this.dismiss();
        });
    }

    private void handleRegisterDone(String username, String token) {
        if (!fromOwnSite() || !handled.compareAndSet(false, true)) return;
        ((Activity) _context).runOnUiThread(() -> {
            if (onRegisterCompleteListener != null) {
                onRegisterCompleteListener.onRegisterComplete(username, token);
            }
            this.dismiss();
        });
    }

    /**
     * Compares scheme and encoded authority (host plus any port and user info), ignoring the path.
     * A page on the same https host passes, while a switch to http or to another host fails.
     * Before any page has started, pageUri is null and nothing passes.
     */
    private boolean fromOwnSite() {
        Uri own = Uri.parse(_url), page = pageUri;
        return page != null && Objects.equals(own.getScheme(), page.getScheme())
                && Objects.equals(own.getEncodedAuthority(), page.getEncodedAuthority());
    }

    private void routeSentinel(String urlString) {
        Uri uri = Uri.parse(urlString);
        if ("register-done".equals(uri.getHost())) {
            String u = uri.getQueryParameter("u");
            String t = uri.getQueryParameter("t");
            handleRegisterDone(u == null ? "" : u, t == null ? "" : t);
        } else {
            handleVerifyDone();
        }
    }

    private void openExternal(String urlString) {
        try {
            // Only http and https addresses leave the app; other schemes are dropped silently, and
            // a missing handler app is logged rather than thrown.
            if (urlString != null && (urlString.startsWith("http://") || urlString.startsWith("https://"))) {
                _context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
            }
        } catch (Exception e) {
            Log.e(TAG, "openExternal failed: " + e.getMessage());
        }
    }

    private void onInitialization() {
        ImageButton closeBtn = findViewById(R.id.close_webview_btn);
        closeBtn.setOnClickListener(this);

        TextView titleTextView = findViewById(R.id.webview_title);
        if (titleTextView != null) {
            titleTextView.setText(_titleRes);
        }

        webView = findViewById(R.id.quicklogin_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Page scripts reach WebAppInterface's annotated methods through the global object named
        // Android.
        webView.addJavascriptInterface(new WebAppInterface(), "Android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "Page started loading: " + url);
                // Recorded at start rather than finish, so the site check applies to the page that
                // is now loading.
                pageUri = Uri.parse(url);
                showLoadingView();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "Page finished loading: " + url);
                hideLoadingView();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String urlString = request.getUrl() != null ? request.getUrl().toString() : "";
                // The sentinel scheme is never loaded; returning true cancels the navigation after
                // routing it.
                if (urlString.startsWith("rfsdk://")) {
                    routeSentinel(urlString);
                    return true;
                }
                // Link taps leave for an external app, while redirects without a gesture return
                // false and stay in the WebView.
                if (request.hasGesture()) {
                    openExternal(urlString);
                    return true;
                }
                return false;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This older overload gets no gesture information, so non-sentinel URLs are loaded
                // in the same WebView here, and returning true stops the default load from running
                // as well.
                if (url != null && url.startsWith("rfsdk://")) {
                    routeSentinel(url);
                    return true;
                }
                if (view != null) view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Clears the spinner so a failed load doesn't leave it showing, then tells the
                // user to retry.
                hideLoadingView();
                Toast.makeText(_context, "Network error, please retry", Toast.LENGTH_SHORT).show();
            }
        });

        Log.d(TAG, "Loading QuickLogin URL: " + _url);
        // The spinner shows before the first load, and onPageStarted, onPageFinished and
        // onReceivedError show or hide it from then on.
        showLoadingView();
        webView.loadUrl(_url);
    }

    /**
     * Its methods run on a WebView background thread when page script calls
     * Android.onVerificationComplete() or Android.onRegisterComplete(u, t).
     */
    private class WebAppInterface {
        @JavascriptInterface
        public void onVerificationComplete() {
            handleVerifyDone();
        }

        @JavascriptInterface
        public void onRegisterComplete(String username, String token) {
            handleRegisterDone(username, token);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_webview_btn) {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // The window is dismissed first and the external listener runs after, for the close
        // button, the back key and completions alike.
        super.dismiss();
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key walks the page history first and closes the dialog only from the first
        // page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            dismiss();
        }
    }

    public void setHeaderTitle(int titleRes) {
        _titleRes = titleRes;
    }

    private OnDismissListener onDismissListener;
    private OnRegisterCompleteListener onRegisterCompleteListener;
    private OnVerificationCompleteListener onVerificationCompleteListener;

    public interface OnDismissListener {
        void onDismiss();
    }

    public interface OnRegisterCompleteListener {
        void onRegisterComplete(String username, String token);
    }

    public interface OnVerificationCompleteListener {
        void onVerificationComplete();
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    public void setOnRegisterCompleteListener(OnRegisterCompleteListener listener) {
        onRegisterCompleteListener = listener;
    }

    public void setOnVerificationCompleteListener(OnVerificationCompleteListener listener) {
        onVerificationCompleteListener = listener;
    }
}
