/*
 * Plays the game's side from standard input. The session builds GameActivity, starts SdkServer on
 * the port of APP_api_url, then reads one JSON request per line until end of input. After start-up
 * and after each request, settle runs the main looper and echoes every new line logged under the
 * Unity tag. printed is kept across settle calls so each message is echoed only once. The server
 * is stopped when input ends.
 */
package com.velberel.mu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.server.SdkServer;
import com.velberel.mu.bridge.UnityBridgeBase;
import com.velberel.mu.bridge.interfaces.IBridgeInvoker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part (its name matches no surefire include, so `mvn test` skips it): starts the
 * server stand-in and GameActivity, hands each JSON line of standard input to the bridge (call, or
 * invoke for the invoke tags, whose result it prints) and prints each message that Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleSession {
    /**
     * Index of the first Unity log line not yet echoed; it only grows.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        // The host device's id, as a phone has one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The server must listen on the port in APP_api_url, where the SDK sends its requests.
        int port = URI.create(activity.getString(R.string.APP_api_url)).getPort();
        SdkServer server = new SdkServer(port, new File("stubs/sdk-policy.properties"));
        server.start();
        UnityBridgeBase bridge = GameActivity.getBridge();
        // Echoes what GameActivity sent Unity while starting, before the first request is read.
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) continue;
            try {
                JSONObject request = new JSONObject(line);
                // A method with an IBridgeInvoker component answers at once, and its return value
                // is printed. Any other request goes to call, whose replies reach Unity later as
                // log lines.
                if (bridge.getComponentByTag(request.optString("method"), IBridgeInvoker.class) != null) {
                    System.out.println("invoke " + request.optString("method") + " -> " + bridge.invoke(request));
                } else {
                    bridge.call(request);
                }
            } catch (Exception e) {
                System.out.println("bad request: " + e.getMessage());
            }
            settle();
        }
        server.stop();
    }

    /** Runs the main looper until nothing new has reached Unity for half a second (10 s at most). */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000, quietSince = System.currentTimeMillis();
        // Example: a Unity line echoed at 3.0 s keeps the loop going until at least 3.5 s. A
        // session that keeps logging still stops 10 s after settle began.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
            for (; printed < logs.size(); printed++) {
                System.out.println("Unity <- " + logs.get(printed).msg);
                quietSince = System.currentTimeMillis();
            }
            System.out.flush();
            Thread.sleep(20);
        }
    }
}
