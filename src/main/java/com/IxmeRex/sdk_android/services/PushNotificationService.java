/*
 * Handles Firebase Cloud Messaging callbacks. It logs the sender and any data payload, and turns a
 * message's notification title and body into a local notification that opens the app's launcher
 * activity. New registration tokens are only logged by sendFCMTokenToServer.
 */
package com.IxmeRex.sdk_android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.IxmeRex.sdk_android.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushNotificationService extends FirebaseMessagingService {
    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            Log.d(TAG, "Message data payload: " + data);
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            this.sendNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(@NonNull String fcmToken) {
        super.onNewToken(fcmToken);
        this.sendFCMTokenToServer(fcmToken);
    }

    public void sendFCMTokenToServer(String fcmToken) {
        Log.d("PushNotificationService Service","Token: "+fcmToken);
    }

    /**
     * Shows the notification on the channel created just below. On Android O and later, creating a
     * channel that already exists does not create a second one, so the channel can be registered
     * on every call.
     */
    private void sendNotification(String title,String messageBody) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        var notificationBuilder =
            new NotificationCompat.Builder(this, "com.IxmeRex.sdk_android.SDK_ANDROID")
                .setSmallIcon(R.drawable.ic_next_game)
                .setColor(getResources().getColor(R.color.white_light))
                .setContentTitle(title)
                .setContentText(messageBody)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setSound(defaultSoundUri)
                .setGroup("com.IxmeRex.sdk_android")
                .setAutoCancel(true); //clear notification after click

        var notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.IxmeRex.sdk_android.SDK_ANDROID",
                    "sdk_android_372",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("YOUR_NOTIFICATION_CHANNEL_DESCRIPTION");
            notificationManager.createNotificationChannel(channel);
        }

        // The current time cut down to an int serves as both the notification id and the
        // PendingIntent request code. Notifications a millisecond or more apart therefore do not
        // replace each other, and each gets its own PendingIntent.
        int id = (int) System.currentTimeMillis();
        var pkg = getPackageName();
        var launch = getPackageManager().getLaunchIntentForPackage(pkg);
        // With no launcher activity there is nothing to open, so no notification is posted.
        if (launch == null) {
            Log.w(TAG, "No launcher activity found for package " + pkg);
            return;
        }
        // NEW_TASK is required to start an activity from a service context, and CLEAR_TOP reuses
        // an existing instance of the activity and removes any activities above it.
        launch.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        PendingIntent pendingIntent;
        // Android 12 and later require a PendingIntent to state its mutability, so IMMUTABLE is
        // added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(
                this, id, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
        } else {
            pendingIntent = PendingIntent.getActivity(
                this, id, launch, PendingIntent.FLAG_UPDATE_CURRENT
            );
        }
        notificationBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(id, notificationBuilder.build());
    }
}
