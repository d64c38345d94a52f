/*
 * Reads the username, password and confirmation when submit is tapped. The only local check is
 * that the two passwords match; then a LinkAccountAPI request is sent while the loading view
 * shows. Success toasts the server's message and closes the dialog. Failure toasts the message and
 * leaves the form filled for another try.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.apis.LinkAccountAPI;
import com.IxmeRex.sdk_android.apis.listener.MessageResponseListener;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;

/**
 * Asks for a NextID name and password and links them to the signed-in account on the server.
 */
public class LinkAccountWithNextIdDialog extends CustomDialog {

    /**
     * Used for the API request and the toasts, which outlive nothing beyond this dialog's
     * callbacks.
     */
    private final Context _context;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    public LinkAccountWithNextIdDialog(Context context) {
        super(context);
        _context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCardContentView(R.layout.dialog_link_account);
        // Only the buttons close it, so a half-filled form is not lost to a stray touch.
        setCancelable(false);

        usernameInput = findViewById(R.id.link_username_input);
        passwordInput = findViewById(R.id.link_password_input);
        confirmPasswordInput = findViewById(R.id.link_confirm_password_input);

        findViewById(R.id.link_submit_btn).setOnClickListener(v -> submit());
        findViewById(R.id.link_cancel_btn).setOnClickListener(v -> dismiss());
    }

    /**
     * A confirmation that differs from the password is reported on its field and sends nothing.
     * Every other check is the server's, and its error text is shown as a toast.
     */
    private void submit() {
        // Neither field is trimmed, so leading or trailing spaces are sent as typed.
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        // An exact, case-sensitive comparison. For example, "abc" against "abc " is a mismatch and
        // nothing is sent.
        if (!password.equals(confirmPasswordInput.getText().toString())) {
            confirmPasswordInput.setError(getContext().getString(R.string.DLG_LINK_PASSWORD_MISMATCH));
            confirmPasswordInput.requestFocus();
            return;
        }

        // Both callbacks hide the loading view again, so it never stays up after an answer.
        showLoadingView();
        // A new request object is made on every submit; each one has its own listener.
        LinkAccountAPI api = new LinkAccountAPI(_context, username, password);
        api.setListener(new MessageResponseListener() {
            @Override
            public void onSuccess(String message) {
                hideLoadingView();
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
                dismiss();
            }

            @Override
            public void onError(String message) {
                hideLoadingView();
                // The dialog stays open with its fields intact, so the user can correct them and
                // submit again.
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
            }
        });
        api.Request();
    }
}
