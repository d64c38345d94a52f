package com.IxmeRex.sdk_android.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.IxmeRex.sdk_android.helpers.database.AppKey;
import com.IxmeRex.sdk_android.helpers.database.AppPreferencesEnum;
import com.IxmeRex.sdk_android.models.enums.Language;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class Utilities {

    private Utilities() {
    }

    /**
     * Unwraps context wrappers down to the Activity, or null when there is none.
     */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Saves the chosen language and applies it to the context's resources.
     */
    public static void setLocale(Context context, Language language) {
        AppPreferencesEnum.getInstance(context).put(AppKey.LANGUAGE, language.toString());
        Locale locale = Locale.forLanguageTag(language.toString());
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * The saved language, or the device language until one has been chosen.
     */
    public static Language getLanguageCode() {
        String saved = AppPreferencesEnum.INSTANCE.getString(AppKey.LANGUAGE, "");
        return Language.fromCode(saved.isEmpty() ? Locale.getDefault().toLanguageTag() : saved);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void dialogDismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The same name and key always give the same password: the first 24 hex digits of
     * SHA-256(name + ":" + key).
     */
    public static String generatorPassword(String name, String key) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((name + ":" + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                password.append(String.format("%02x", hash[i]));
            }
            return password.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every password field under root gets an eye icon at its end; a tap on it shows or hides
     * the text.
     */
    public static void applyPasswordToggles(View root) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyPasswordToggles(group.getChildAt(i));
            }
        } else if (root instanceof EditText
                && (((EditText) root).getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            EditText field = (EditText) root;
            field.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_view, 0);
            field.setOnTouchListener((v, event) -> {
                Drawable eye = field.getCompoundDrawablesRelative()[2];
                if (event.getAction() != MotionEvent.ACTION_UP || eye == null
                        || event.getX() < field.getWidth() - field.getPaddingEnd() - eye.getBounds().width()) {
                    return false;
                }
                boolean hidden = field.getTransformationMethod() instanceof PasswordTransformationMethod;
                field.setTransformationMethod(hidden ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
                field.setSelection(field.getText().length());
                return true;
            });
        }
    }
}
