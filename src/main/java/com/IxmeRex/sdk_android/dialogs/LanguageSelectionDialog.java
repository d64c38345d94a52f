/*
 * Builds one button per Language at runtime inside the card layout's container, so a new enum
 * constant shows up without any layout change. Each label is that language's name in its own
 * language, taken from Locale. The close button dismisses the dialog without calling the listener.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;
import com.IxmeRex.sdk_android.models.enums.Language;

import java.util.Locale;

/**
 * Lists every Language as a button named in that language. A tap dismisses the dialog and
 * hands the language to the listener.
 */
public class LanguageSelectionDialog extends CustomDialog {

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(Language language);
    }

    private final OnLanguageSelectedListener listener;

    /**
     * The listener may be null; closing without a choice does not call it.
     */
    public LanguageSelectionDialog(Context context, OnLanguageSelectedListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCardContentView(R.layout.dialog_language_selection);
        setCancelable(true);

        LinearLayout container = findViewById(R.id.language_container);
        // Buttons follow the enum's declaration order.
        for (Language language : Language.values()) {
            Button button = new Button(getContext());
            // Keeps native names in their own letter case instead of the button's default
            // capitals.
            button.setAllCaps(false);
            button.setText(nativeName(language));
            button.setOnClickListener(v -> {
                // The dialog is dismissed before the listener runs, so a listener that recreates
                // the activity or opens another dialog does so once this one is closing.
                dismiss();
                if (listener != null) listener.onLanguageSelected(language);
            });
            container.addView(button, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        findViewById(R.id.language_close_btn).setOnClickListener(v -> dismiss());
    }

    /**
     * The language's name in that language, first letter upper case, e.g. "Tiếng Việt" for
     * VIETNAMESE and "Português (Brasil)" for PORTUGUESE_BR.
     */
    private static String nativeName(Language language) {
        // The tag comes from Language.toString(), so that string has to be a BCP 47 language tag
        // for a native name to resolve.
        Locale locale = Locale.forLanguageTag(language.toString());
        // Passing the same locale as the display locale gives the name in its own language rather
        // than the device's.
        String name = locale.getDisplayName(locale);
        // Upper-casing uses the language's own locale, so that language's case rules apply to the
        // first letter.
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }
}
