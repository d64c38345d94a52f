// Stand-in for Unity's UnityPlayer: a plain view in place of the engine's player, and
// UnitySendMessage logs (tag "Unity") what Unity would receive.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    /** Logs "gameObject.method message" with Log.i under tag "Unity". */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
