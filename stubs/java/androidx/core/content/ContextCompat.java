// Stand-in for androidx.core's ContextCompat: delegates to the platform.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    protected ContextCompat() {
    }

    /** Asks the platform whether this process holds the permission. */
    public static int checkSelfPermission(Context context, String permission) {
        // Below API 33, POST_NOTIFICATIONS isn't mapped to notification settings, unlike the
        // library.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
