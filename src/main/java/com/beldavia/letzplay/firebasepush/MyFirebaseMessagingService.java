/*
 * Receives Firebase Cloud Messaging events. For each data message it reads a badge count from the
 * payload, applies it to the launcher icon, then posts a high-priority notification that opens
 * SplashActivity with the payload URL as an extra. New registration tokens are stored in
 * Preferences. The payload keys, the intent extra key and the notification channel id all come
 * from constants on LetzPlay.
 */
package com.beldavia.letzplay.firebasepush;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.beldavia.letzplay.LetzPlay;
import com.beldavia.letzplay.Preferences;
import com.beldavia.letzplay.R;
import com.beldavia.letzplay.SplashActivity;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingServ";
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Handle data payload of FCM messages.
        super.onMessageReceived(message);
        // Stays 1 when the badge key is absent, because parseInt(null) throws, or when the value
        // is not an integer: "5" gives 5, and "abc" keeps 1.
        int unreadCount = 1;
        try{
            unreadCount = Integer.parseInt(message.getData().get(LetzPlay.MESSAGE_DATA_KEY_BADGE));
        }catch (Exception ignored){}
        ShortcutBadger.applyCount(getApplicationContext(), unreadCount);
        // Any title, body or URL key missing from the payload is passed on as null.
        showNotification(this, message.getData().get(LetzPlay.MESSAGE_DATA_KEY_TITLE),message.getData().get(LetzPlay.MESSAGE_DATA_KEY_BODY),message.getData().get(LetzPlay.MESSAGE_DATA_KEY_NOTIFICATION_URL),new Intent(this, SplashActivity.class),unreadCount);
    }

    public void showNotification(Context context, String title, String body,String url,Intent intent,int unreadCount) {
        try {
            intent.putExtra(LetzPlay.INTENT_EXTRA_KEY_NOTIFICATION_PATH, url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Using the current time as the request code gives each notification its own
            // PendingIntent, so an older one's URL extra is not reused. FLAG_ONE_SHOT lets it fire
            // once, and FLAG_IMMUTABLE is required when targeting API 31 and above.
            PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

            // The builder's sound applies only below Android O, where no channel is used.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, LetzPlay.NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.baseline_sports_tennis_24)
                            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                            .setContentText(body)
                            .setAutoCancel(true)
                            .setSound(soundUri)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setContentIntent(contentIntent);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            Notification notification = mBuilder.build();
            // Attaches the count to the built notification for launchers that read the badge from
            // it.
            ShortcutBadger.applyNotification(getApplicationContext(),notification,unreadCount);
                // The channel must exist before notifying, under the builder's channel id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel that already exists does not change its importance.
                    // IMPORTANCE_HIGH allows heads-up display.
                    NotificationChannel channel = new NotificationChannel(LetzPlay.NOTIFICATION_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                }
            // Without the POST_NOTIFICATIONS grant the method returns quietly, after the badge has
            // already been set.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {

                   return;
            }
               // The fixed id 543 makes each new notification replace the previous one in the tray
               // rather than stack.
               notificationManager.notify(543, notification);
            } catch (Exception e){
            // Any failure while building or posting is printed and swallowed, so one bad message
            // does not crash the service.
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);
        // Called whenever Firebase issues a new token, such as on first install or after the token
        // is invalidated.
        processNewToken(token);
    }

    private void processNewToken(String token) {
        // A new Preferences is created on each call, and setXToken overwrites any earlier token.
        Preferences preferences = new Preferences(this);
        preferences.setXToken(token);
    }
}
