/*
 * Entry activity of the game: it builds one UnityBridge, adds network-watching and notifier
 * components to it, and forwards each Android lifecycle and system callback to that bridge. The
 * bridge passes them on to its own hooks and to the game SDK. The activity and bridge live in
 * static fields, so bridge callers can reach them without holding a reference. The bridge is
 * created in onCreate, so every other forwarding method relies on onCreate having run first. The
 * paused flag follows onResume and onPause.
 */
package com.velberel.mu;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.velberel.mu.bridge.UnityBridgeBase;
import com.velberel.mu.bridge.interfaces.IPermissionReceiver;
import com.velberel.mu.bridge.unity.UnityNotifier;
import com.velberel.mu.bridge.utils.NetWatcher;
import com.velberel.mu.error.GlobalUnCaughtErrorHandler;

// start point of the game.
public class GameActivity extends UnityPlayerActivity {
    /**
     * Set in onCreate and never cleared, so it points to the most recently created activity.
     */
    private static GameActivity instance = null;
    private static UnityBridgeBase bridge;

    private boolean _paused;

    public static AssetManager getAssetManager() {
        return instance.getAssets();
    }
    //활동이 만들어졌을때
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The uncaught-error handler is installed before the bridge is built, so failures during
        // bridge setup are covered too.
        new GlobalUnCaughtErrorHandler().init(this.getApplicationContext());
        instance = this;

        // The bridge constructor registers every Unity-callable method; the components added below
        // join the same list, so getComponent lookups can find them.
        bridge = new UnityBridge(this);
        bridge.addComponent(new NetWatcher()); //네트워크 감시
        bridge.addComponent(new UnityNotifier());
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ); //화면이 자동으로 꺼질떄 어떻게
        // For this bridge, onCreate initializes the game SDK and sets sdkInitSuccess.
        bridge.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        _paused = false;
        bridge.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keep-screen-on flag is cleared here and added back in onResume, so the display may
        // sleep only while the game is in the background.
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        _paused = true;
        bridge.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        bridge.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        bridge.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0 also goes to the first registered component implementing
        // IPermissionReceiver; other codes reach the bridge alone.
        if (requestCode == 0) {
            IPermissionReceiver handler = bridge.getComponent(IPermissionReceiver.class);
            if (handler != null)
                handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The bridge, and through it the SDK, gets the result before the superclass does.
        bridge.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        bridge.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        bridge.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        bridge.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        bridge.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bridge.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bridge.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("kxd", "onKeyDown, keyCode = " + keyCode);
        // Returning false for the back key means neither this method nor super.onKeyDown handles
        // it; every other key goes through the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Log.d("kxd", "onKeyDown, KEYCODE_BACK = " + keyCode);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static UnityBridgeBase getBridge() {
        return bridge;
    }

    public static GameActivity getInstance() {
        return GameActivity.instance;
    }

    public boolean paused() {
        return _paused;
    }
}
