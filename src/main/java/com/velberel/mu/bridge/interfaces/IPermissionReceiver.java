/*
 * Lets a bridge part receive permission results; the parameters mirror
 * Activity.onRequestPermissionsResult.
 */
package com.velberel.mu.bridge.interfaces;

/**
 * Receives GameActivity's permission results for request code 0.
 */
public interface IPermissionReceiver extends IBridgeComponent {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
