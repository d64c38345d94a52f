// Stand-in for androidx.core's ActivityCompat: delegates to the platform.
package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    protected ActivityCompat() {
    }

    /** Asks the platform; the result comes back to the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Skips the library's rejection of null or empty names.
        activity.requestPermissions(permissions, requestCode);
    }
}
