/*
 * Everything runs as one UI-thread task: resolve the launch intent, start it, finish the current
 * activity, then kill the process.
 */
package com.velberel.mu.bridge.caller;

import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.velberel.mu.GameActivity;
import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeCaller;

import org.json.JSONObject;

/**
 * Restarts the game: starts the app's launcher activity in a new, cleared task, finishes this
 * activity and ends the app's process, so every singleton begins afresh with the new activity.
 * Unity gets no reply.
 */
public class Caller_Reboot extends BridgeComponent implements IBridgeCaller {
    private static final String TAG = "Caller_Reboot";

    @Override
    public void execute(JSONObject jsonobject) {
        GameActivity activity = getActivity();
        activity.runOnUiThread(() -> {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            // Without a launcher entry the game keeps running as it is.
            if (intent == null) {
                Log.e(TAG, "No launch intent for " + activity.getPackageName());
                return;
            }
            // CLEAR_TASK, used with NEW_TASK, drops the existing back stack, so the relaunched
            // activity starts alone in its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
            // Comes after startActivity, so the launch is already requested when the process ends.
            // The game's in-memory state does not carry over.
            Process.killProcess(Process.myPid());
        });
    }
}
