package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.models.UserInfo;

/**
 * Shows the stored user's name, UID and e-mail, with a button that copies the UID.
 */
public class UserInformationDialog extends CustomDialog {

    public UserInformationDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCardContentView(R.layout.dialog_user_information);
        setCancelable(true);

        // A missing name or e-mail shows as "--"; the UID is -1 when nothing is stored.
        UserInfo info = DatabaseHelper.getInstance().getUserInfo();
        String uid = String.valueOf(DatabaseHelper.getInstance().getUserId());
        String name = info != null ? orDash(info.getUsername()) : "--";
        String email = info != null ? orDash(info.getEmail()) : "--";

        ((TextView) findViewById(R.id.info_username)).setText(getContext().getString(R.string.DLG_INFO_NAME, name));
        ((TextView) findViewById(R.id.info_uid)).setText(getContext().getString(R.string.DLG_UID, uid));
        ((TextView) findViewById(R.id.info_email)).setText(getContext().getString(R.string.DLG_INFO_EMAIL, email));

        findViewById(R.id.info_copy_uid_btn).setOnClickListener(v -> {
            GameSDK.getInstance().setClipboard(uid);
            Toast.makeText(getContext(), R.string.DLG_INFO_UID_COPIED, Toast.LENGTH_SHORT).show();
        });
        findViewById(R.id.info_close_btn).setOnClickListener(v -> dismiss());
    }

    private static String orDash(String value) {
        return value == null || value.isEmpty() ? "--" : value;
    }
}
