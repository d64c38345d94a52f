/*
 * Checks what GameActivity tells Unity at start and later. It covers the network status it reports
 * and gives back through getNetStatus, the reply to requestStart, and the campaign event logged
 * for a launch link. Messages are read back from the Unity log tag through unityMessages. Network
 * changes are made by calling every ConnectivityManager callback the activity registered, directly
 * on the test thread.
 */
package com.velberel.mu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import com.IxmeRex.sdk_android.GameSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class GameStartTest extends GameTestBase {

    @Test
    public void startReportsNetworkAndAnswersRequestStart() throws Exception {
        // Status 1 is the one sent at start for Robolectric's default network, and getNetStatus
        // must give the same value.
        assertTrue(unityMessages().contains("UIRoot.OnNetworkChanged 1"));
        assertEquals(1, GameActivity.getBridge().invoke(new JSONObject().put("method", "getNetStatus")));

        call("{\"method\":\"requestStart\"}");
        JSONObject reply = awaitReply("requestStart");
        // The three URLs share one root. The device id is the ANDROID_ID that GameTestBase wrote.
        assertEquals("https://updates.example/update/", reply.getString("rootURL"));
        assertEquals("https://updates.example/update/config_client.json", reply.getString("configURL"));
        assertEquals("https://updates.example/update/android/apk", reply.getString("apkURL"));
        assertEquals(DEVICE_ID, reply.getString("deviceId"));
        // Start-up also leaves the Firebase token and id set on the SDK.
        assertNotNull(GameSDK.getInstance().FCMTOKEN);
        assertNotNull(GameSDK.getInstance().FirebaseID);
    }

    @Test
    public void networkChangesReachUnity() throws Exception {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Every registered callback gets a Wi-Fi capability set for one network handle, the same
        // handle that onLost uses below.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(7), wifi);
        }
        // Wi-Fi gives status 3, both in the last message and from getNetStatus.
        assertEquals("UIRoot.OnNetworkChanged 3", unityMessages().get(unityMessages().size() - 1));
        assertEquals(3, GameActivity.getBridge().invoke(new JSONObject().put("method", "getNetStatus")));

        // The only network goes away.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(7));
        }
        assertEquals("UIRoot.OnNetworkChanged 0", unityMessages().get(unityMessages().size() - 1));
        assertEquals(0, GameActivity.getBridge().invoke(new JSONObject().put("method", "getNetStatus")));
    }

    @Test
    public void launchLinkCampaignIsLogged() throws Exception {
        Intent launch = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://game.example/open?utm_source=fb&utm_medium=ad&utm_campaign=spring"));
        // A second activity is built with a view Intent. Its utm_campaign value must show up in a
        // campaign_details event logged under FirebaseAnalytics.
        Robolectric.buildActivity(GameActivity.class, launch).setup();
        waitUntil("campaign event", () -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(item -> item.msg.startsWith("campaign_details") && item.msg.contains("spring")));
    }
}
