// Stand-in for androidx.appcompat's AppCompatButton: a plain platform Button, with the
// constructors layout inflation uses.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A platform Button; no AppCompat tinting. */
public class AppCompatButton extends Button {
    public AppCompatButton(Context context) {
        super(context);
    }

    /**
     * Takes the platform buttonStyle defaults; AppCompat's version applies its own buttonStyle.
     */
    public AppCompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
