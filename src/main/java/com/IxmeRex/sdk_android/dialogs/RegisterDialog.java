/*
 * Collects a username, password, confirmation and email for a new account and submits them through
 * SignUpAPI. On success the dialog closes and user information is fetched with UserInfoAPI. The
 * auth callback from AccountListenerService then receives onLoginSuccess with the sign-up result,
 * whether or not that fetch succeeds. On failure the message appears in a toast and the form stays
 * open. The back button returns to the login dialog through GameSDK, and the policy text opens a
 * policy page in an external app.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.IxmeRex.sdk_android.AuthCallback;
import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.apis.SignUpAPI;
import com.IxmeRex.sdk_android.apis.UserInfoAPI;
import com.IxmeRex.sdk_android.apis.listener.LoginResponseListener;
import com.IxmeRex.sdk_android.apis.listener.UserInformationResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.IxmeRex.sdk_android.models.UserInfo;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.IxmeRex.sdk_android.services.AccountListenerService;

public class RegisterDialog extends CustomDialog implements View.OnClickListener {

    private final Context _context;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private EditText email;

    /**
     * Read once in onInitialization, so a listener set on the service later is not picked up by
     * this dialog.
     */
    private AuthCallback authCallback;

    public RegisterDialog(Context context) {
        super(context);
        _context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Not cancellable, so the back key does nothing here; the layout's back button and a
        // finished sign-up close the dialog.
        setCancelable(false);

        onInitialization();
    }

    private void onInitialization() {

        authCallback = AccountListenerService.getInstance().getAuthListener();
        ImageButton closeButton = findViewById(R.id.close_image_btn);
        // Hidden but still wired, so changing its visibility alone is enough to make it close the
        // dialog.
        closeButton.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(this);

        ImageButton backButton = findViewById(R.id.back_image_btn);
        backButton.setOnClickListener(this);

        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);
        confirmPasswordInput = findViewById(R.id.confirm_password_input);
        email = findViewById(R.id.input_mail);

        AppCompatButton btnRegister = findViewById(R.id.register_btn);
        btnRegister.setOnClickListener(this);

        TextView policyText = findViewById(R.id.policy_text);
        if (policyText != null) {
            policyText.setOnClickListener(v -> {
                // The address comes from the SDK, and a fixed fallback address replaces it when it
                // is null or empty.
                String policyUrl = GameSDK.getInstance().policyUrl;
                if (policyUrl == null || policyUrl.isEmpty()) {
                    policyUrl = "https://pay.example/policy";
                }
                try {
                    _context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl)));
                } catch (Exception e) {
                    // A missing browser or a bad address is printed rather than thrown, and the
                    // dialog stays open.
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.close_image_btn) {
            this.dismiss();
        } else if (id == R.id.back_image_btn) {
            // The login dialog is shown, through GameSDK so that sign-in results reach it, before
            // this one is dismissed.
            GameSDK.getInstance().login();
            Utilities.dialogDismiss(this);
        } else if (id == R.id.register_btn) {
            checkCredentials();
        }
    }

    private void checkCredentials() {

        // No checks run here; the field values, including the confirmation, go to SignUpAPI
        // exactly as typed.
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        String mail = email.getText().toString();

        // The spinner stays until either SignUpAPI callback hides it.
        showLoadingView();

        SignUpAPI signUpAPI = new SignUpAPI(_context, username, password, confirmPassword, LoginType.NEXT_ID, "", mail);
        signUpAPI.setListener(new LoginResponseListener() {
            @Override
            public void onSuccess(UserLogin user) {
                // Dismissed before the user info request, so the auth callback fires after the
                // form has closed.
                dismiss();
                hideLoadingView();
                UserInfoAPI userInfoAPI = new UserInfoAPI(_context);
                userInfoAPI.setListener(new UserInformationResponseListener() {
                    @Override
                    public void onSuccess(UserInfo info) {
                        // Success is reported with the UserLogin from sign-up, and the fetched
                        // info itself is not passed on.
                        if (authCallback != null)
                            authCallback.onLoginSuccess(user);
                    }

                    @Override
                    public void onError(String error) {
                        // A failed info fetch still counts as a sign-up success, reported with the
                        // same UserLogin.
                        if (authCallback != null)
                            authCallback.onLoginSuccess(user);
                    }
                });
                userInfoAPI.Request();
            }

            @Override
            public void onError(String error) {
                hideLoadingView();
                // The error string from SignUpAPI is shown as is, and the entered values stay in
                // the form for another try.
                Toast.makeText(_context, error, Toast.LENGTH_SHORT).show();
            }
        });
        signUpAPI.Request();
    }

    private void showError(EditText editText, String error) {
        editText.setError(error);
        editText.requestFocus();
    }
}
