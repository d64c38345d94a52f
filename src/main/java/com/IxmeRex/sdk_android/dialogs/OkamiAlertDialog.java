/*
 * Builds a styled alert whose chained setters only store texts, actions and flags in fields.
 * onCreate reads those fields when the dialog is first created on show(), so every setter call
 * must come before show() to take effect. Each button dismisses the dialog before running its
 * optional Runnable. The vertical button layout is applied only when a negative button was
 * configured.
 */
package com.IxmeRex.sdk_android.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.dialogs.core.CustomDialog;

/**
 * Styled alert dialog with a fluent builder API.
 *
 * <p>Usage:
 * <pre>
 *   new OkamiAlertDialog(ctx)
 *       .title(titleRes)
 *       .message(messageText)
 *       .positive(okRes, runnable)
 *       .negative(cancelRes, runnable2)   // optional
 *       .stacked(false)                   // true = buttons stacked vertically
 *       .cancellable(true)
 *       .show();
 * </pre>
 */
public class OkamiAlertDialog extends CustomDialog {

    private CharSequence titleText;
    private CharSequence messageText;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private Runnable positiveAction;
    private Runnable negativeAction;
    /**
     * Applied in onCreate. Changing it later through cancellable() does not affect a window that
     * has already been created.
     */
    private boolean cancellable = true;
    /**
     * Set only by negative(). Calling negative with null text still shows the button, labelled
     * with the system cancel string.
     */
    private boolean hasNegative = false;
    private boolean stacked = false;

    public OkamiAlertDialog(Context context) { super(context); }

    public OkamiAlertDialog title(CharSequence s) { this.titleText = s; return this; }
    /**
     * The resource overloads resolve the string immediately through the dialog's context and then
     * delegate to the text setter.
     */
    public OkamiAlertDialog title(int resId) { return title(getContext().getString(resId)); }

    public OkamiAlertDialog message(CharSequence s) { this.messageText = s; return this; }
    public OkamiAlertDialog message(int resId) { return message(getContext().getString(resId)); }

    public OkamiAlertDialog positive(CharSequence s, Runnable action) {
        this.positiveText = s; this.positiveAction = action; return this;
    }
    public OkamiAlertDialog positive(int resId, Runnable action) {
        return positive(getContext().getString(resId), action);
    }

    public OkamiAlertDialog negative(CharSequence s, Runnable action) {
        this.negativeText = s; this.negativeAction = action; this.hasNegative = true; return this;
    }
    public OkamiAlertDialog negative(int resId, Runnable action) {
        return negative(getContext().getString(resId), action);
    }

    public OkamiAlertDialog cancellable(boolean v) { this.cancellable = v; return this; }
    public OkamiAlertDialog stacked(boolean v) { this.stacked = v; return this; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_okami_alert);
        Window w = getWindow();
        if (w != null) w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(cancellable);

        TextView title = findViewById(R.id.alert_title);
        TextView message = findViewById(R.id.alert_message);
        AppCompatButton positive = findViewById(R.id.alert_positive);
        AppCompatButton negative = findViewById(R.id.alert_negative);

        // A null or empty title or message collapses its view, so a message-only alert leaves no
        // blank header.
        if (titleText == null || titleText.length() == 0) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(titleText);
            title.setVisibility(View.VISIBLE);
        }
        if (messageText == null || messageText.length() == 0) {
            message.setVisibility(View.GONE);
        } else {
            message.setText(messageText);
            message.setVisibility(View.VISIBLE);
        }

        // The positive button is always visible. It falls back to the system OK label when no text
        // was given.
        positive.setText(positiveText == null ? getContext().getString(android.R.string.ok) : positiveText);
        positive.setOnClickListener(v -> {
            // Dismissing first means the action runs after the dialog is closing, so the action
            // can open another dialog.
            dismiss();
            if (positiveAction != null) positiveAction.run();
        });

        if (hasNegative) {
            negative.setVisibility(View.VISIBLE);
            negative.setText(negativeText == null ? getContext().getString(android.R.string.cancel) : negativeText);
            negative.setOnClickListener(v -> {
                dismiss();
                if (negativeAction != null) negativeAction.run();
            });
        } else {
            negative.setVisibility(View.GONE);
        }

        // With no negative button there is nothing to stack, and the layout's own row stays as it
        // is.
        if (stacked && hasNegative) {
            applyStackedLayout(positive, negative);
        }
    }

    /**
     * If the row is missing, the buttons keep their original arrangement. The gap is 8 dp in
     * pixels; at density 2.0 that is 16 px.
     */
    private void applyStackedLayout(AppCompatButton positiveBtn, AppCompatButton negativeBtn) {
        LinearLayout row = findViewById(R.id.alert_buttons);
        if (row == null) return;
        int h = getContext().getResources().getDimensionPixelSize(R.dimen.okami_btn_alt_height);
        int gap = (int) (getContext().getResources().getDisplayMetrics().density * 8f);

        row.setOrientation(LinearLayout.VERTICAL);
        // Clearing the row removes every child, then positive goes on top with no margin and
        // negative below it after the gap.
        row.removeAllViews();
        row.addView(positiveBtn, stackedParams(h, 0));
        row.addView(negativeBtn, stackedParams(h, gap));
    }

    /**
     * Each stacked button spans the full row width at the fixed height h.
     */
    private LinearLayout.LayoutParams stackedParams(int h, int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, h);
        lp.topMargin = topMargin;
        return lp;
    }
}
