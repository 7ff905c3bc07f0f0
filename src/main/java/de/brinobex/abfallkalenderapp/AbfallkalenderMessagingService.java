/*
 * Turns incoming Firebase Cloud Messaging pushes into local notifications, and subscribes or
 * unsubscribes the device to the push topic of a Standort. A push is shown only when it carries
 * both a notification payload and a "topic" data entry. Tapping the notification opens the app's
 * launch activity with that topic passed on as an extra. Topic registration runs asynchronously,
 * and its completion listener only logs the outcome.
 */
package de.brinobex.abfallkalenderapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.brinobex.abfallkalenderapp.data.Standort;

public class AbfallkalenderMessagingService extends FirebaseMessagingService {
    /**
     * Used both as the key read from the message's data map and as the extra name on the launch
     * intent, so the receiving activity must read the same key.
     */
    public static final String TOPIC = "topic";
    private static final String FIREBASE_TAG = "Firebase";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages are dropped here; a message with a notification but no "topic" entry
        // is logged but shows nothing.
        if (remoteMessage.getNotification() != null) {
            Log.d(FIREBASE_TAG, "Message received: " + remoteMessage.getFrom() + " -> " + remoteMessage.getNotification().getBody());
            String topic = remoteMessage.getData().get(TOPIC);
            if (topic != null) {
                createNotification(getApplicationContext(), topic, remoteMessage.getNotification().getBody());
            }
        }
    }

    private void createNotification(Context context, final String topic, String text) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's own label serves as both the notification title and the channel name; the push
        // title is not used.
        final String title = getApplicationInfo().loadLabel(context.getPackageManager()).toString();

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra(TOPIC, topic);
        // NEW_TASK together with CLEAR_TASK starts the app in a fresh task, discarding any
        // existing back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // With the fixed request code 0 and FLAG_UPDATE_CURRENT, every push overwrites the extras
        // of the same pending intent, so the topic delivered is the one from the latest push.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name, which the builder below must match; re-creating
            // an existing channel keeps the settings the user has changed.
            NotificationChannel notificationChannel = new NotificationChannel(context.getPackageName(), title, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(title);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            if (notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = new NotificationCompat.Builder(context, context.getPackageName())
                .setSmallIcon(getApplicationInfo().icon)
                .setContentText(text)
                .setContentTitle(title)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(Notification.PRIORITY_HIGH)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .build();

        // The fixed id 1 makes each new push replace the previously shown one, so at most one push
        // notification is visible at a time.
        if (notificationManager != null) notificationManager.notify(1, notification);
    }

    /**
     * A null Standort is a no-op; otherwise the topic comes from getNotificationTopic, and the
     * listener logs success or "- failure -" without retrying.
     */
    public static void registerTopic(Standort standort) {
        if (standort == null) return;

        final String topic = standort.getNotificationTopic();
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.d(FIREBASE_TAG, "Subscribed to: " + (task.isSuccessful() ? topic : "- failure -"));
                    }
                });
    }

    /**
     * Mirrors registerTopic: null is ignored, and a failed unsubscribe is only logged.
     */
    public static void unregisterTopic(Standort standort) {
        if (standort == null) return;

        final String topic = standort.getNotificationTopic();
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.d(FIREBASE_TAG, "Unsubscribed from: " + (task.isSuccessful() ? topic : "- failure -"));
                    }
                });
    }
}
