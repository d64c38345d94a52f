/*
 * Native side of the Unity bridge. It keeps an ordered list of components, each tagged with a
 * method name, and dispatches incoming JSON by its "method" field. The target is either a caller,
 * which returns nothing, or an invoker, which returns a value. The constructor registers the
 * shared callers and invokers, and subclasses add theirs afterwards. Lookups return the first
 * match, so earlier registrations take precedence. Replies reach Unity through the UIRoot object,
 * and the empty lifecycle hooks let subclasses react to callbacks forwarded from GameActivity.
 */
package com.velberel.mu.bridge;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.velberel.mu.GameActivity;
import com.velberel.mu.bridge.caller.Caller_Alert;
import com.velberel.mu.bridge.caller.Caller_Dialog;
import com.velberel.mu.bridge.caller.Caller_Permission;
import com.velberel.mu.bridge.caller.Caller_Reboot;
import com.velberel.mu.bridge.caller.Caller_RequestLoginTypes;
import com.velberel.mu.bridge.caller.Caller_Toast;
import com.velberel.mu.bridge.interfaces.IBridgeCaller;
import com.velberel.mu.bridge.interfaces.IBridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeInvoker;
import com.velberel.mu.bridge.invoker.Invoker_BuildConfig;
import com.velberel.mu.bridge.invoker.Invoker_NetworkStatus;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class UnityBridgeBase {
    private static final String LOG_TAG = "UnityBridge";

    private GameActivity _activity;

    /**
     * Lookups follow insertion order, and nothing is ever removed.
     */
    private ArrayList<IBridgeComponent> _components = new ArrayList<>();

    /**
     * Subclasses set this once the SDK is ready; Caller_RequestStart reads it to decide whether to
     * reply at once.
     */
    public boolean sdkInitSuccess;

    public UnityBridgeBase(GameActivity mainActivity) {
        _activity = mainActivity;

        // These registrations run before any subclass constructor body, so the awake calls they
        // trigger see a bridge whose subclass fields are not yet assigned.
        registerCall("dialog", new Caller_Dialog());
        registerCall("requestPermission", new Caller_Permission());
        registerCall("requestLoginTypes", new Caller_RequestLoginTypes());
        registerCall("toast", new Caller_Toast());
        registerCall("reboot", new Caller_Reboot());
        registerCall("alert", new Caller_Alert());

        registerInvoke("getNetStatus", new Invoker_NetworkStatus());
        registerInvoke("getBuildConfig", new Invoker_BuildConfig());
    }

    protected void registerCall(String tag, IBridgeCaller call) {
        call.setTag(tag);
        addComponent(call);
    }

    private void registerInvoke(String tag, IBridgeInvoker call) {
        call.setTag(tag);
        addComponent(call);
    }

    public void call(JSONObject jsonobject) {
        try {
            // A missing "method" field throws here; the catch below handles it, so the call is
            // dropped.
            String method = jsonobject.getString("method");

            // Only a component with this tag that is also an IBridgeCaller is used; an invoker
            // with the same tag is skipped.
            IBridgeCaller b = getComponentByTag(method, IBridgeCaller.class);
            if (b != null)
                b.execute(jsonobject);
            else
                Log.d(LOG_TAG, String.format("%s no found", method));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the invoker's result, or null when the method field is missing, the tag is unknown
     * or the invoker throws; a null return does not tell these cases apart.
     */
    public Object invoke(JSONObject jsonobject) {
        try {
            String method = jsonobject.getString("method");

            IBridgeInvoker b = getComponentByTag(method, IBridgeInvoker.class);
            if (b != null)
                return b.execute(jsonobject);
            else
                Log.d(LOG_TAG, String.format("%s no found", method));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public <T extends IBridgeComponent> T addComponent(T component) {
        _components.add(component);
        component.awake(this);
        return component;
    }

    /**
     * Returns the first component of the given type regardless of tag; GameActivity uses this to
     * find the IPermissionReceiver.
     */
    public <T extends IBridgeComponent> T getComponent(Class<T> type) {
        for (int i = 0, sz = _components.size(); i < sz; ++i) {
            IBridgeComponent component = _components.get(i);
            if (type.isInstance(component))
                return (T)component;
        }
        return null;
    }
    public <T extends IBridgeComponent> T getComponentByTag(String tag, Class<T> type) {
        for (int i = 0, sz = _components.size(); i < sz; ++i) {
            IBridgeComponent component = _components.get(i);
            if (component.compareTag(tag))
                if (type.isInstance(component))
                    return (T)component;
        }
        return null;
    }

    public void unitySendMessage(String method, String data) {
        // Every message targets the Unity game object named "UIRoot"; method names the script
        // method to run on it.
        UnityPlayer.UnitySendMessage("UIRoot", method, data);
    }

    public void unitySendMessage(String method) {
        // The one-argument form sends an empty string as the data.
        unitySendMessage(method, "");
    }

    public boolean isDebugMode() {
        try {
            // Reads the debuggable flag of the running app rather than BuildConfig.DEBUG; any
            // failure reports false.
            return ((_activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        catch (Exception ignore) {
            return false;
        }
    }

    public GameActivity getActivity() {
        return _activity;
    }

    // -----------------------------------------------------------------
    // Life time
    // ------------------------------------------------------------------
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * These hooks do nothing by default. GameActivity calls each one after its own super call,
     * except onActivityResult, which runs before super.
     */
    public void onBackPressed() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onSaveInstanceState(Bundle bundle) {
    }

    public void onConfigurationChanged(Configuration configuration) {
    }

    public void onCreate(Bundle bundle) {
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

}
