package com.IxmeRex.sdk_android.helpers;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast helper whose duration is either Toast.LENGTH_SHORT or a longer one: any other value,
 * such as a count of seconds, shows the long toast.
 */
public final class CustomToast {

    private CustomToast() {
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text,
                duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
    }
}
