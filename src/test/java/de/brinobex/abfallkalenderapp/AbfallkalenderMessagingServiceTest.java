/*
 * Tests how the messaging service turns an incoming message into a notification and how topics are
 * subscribed. push builds the service with the intent as the delivered message and starts it, so
 * each call handles exactly one message. A notification appears only when the message has both a
 * notification body and a topic extra. Rejected messages and topic changes are checked through log
 * entries under the Firebase tag.
 */
package de.brinobex.abfallkalenderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import de.brinobex.abfallkalenderapp.data.Standort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AbfallkalenderMessagingServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));

    private void push(Intent message) {
        // create must run before startCommand so the service is set up before the intent reaches
        // it as a message.
        Robolectric.buildService(AbfallkalenderMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void messageWithNotificationAndTopicIsShownAndOpensTheApp() {
        // The message carries all three parts: a sender topic, a notification body and the TOPIC
        // extra naming the address.
        push(new Intent().putExtra(RemoteMessage.EXTRA_FROM, "/topics/x")
                .putExtra(RemoteMessage.EXTRA_NOTIFICATION_BODY, "Abfuhr verschoben")
                .putExtra(AbfallkalenderMessagingService.TOPIC, "Marktplatz~1~"));

        Notification notification = notifications.getNotification(1);
        assertEquals("Abfallkalender", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Abfuhr verschoben", notification.extras.getString(Notification.EXTRA_TEXT));
        // The content intent opens the start screen of the Oberursel app and passes the topic
        // back, so the app can open that address.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("de.brinobex.abfallkalenderappoberursel.StartActivity", open.getComponent().getClassName());
        assertEquals("Marktplatz~1~", open.getStringExtra(AbfallkalenderMessagingService.TOPIC));
        // The pending intent must be immutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void messageWithoutTopicOrNotificationIsNotShown() {
        // Each of the two messages lacks one of the parts, so neither may produce a notification.
        push(new Intent().putExtra(RemoteMessage.EXTRA_NOTIFICATION_BODY, "ohne Thema"));
        push(new Intent().putExtra(AbfallkalenderMessagingService.TOPIC, "Marktplatz~1~"));
        assertTrue(notifications.getAllNotifications().isEmpty());
        // Across both rejected messages exactly one line is logged under the Firebase tag.
        assertEquals(1, ShadowLog.getLogsForTag("Firebase").size());
    }

    @Test
    public void topicsAreSubscribedAndUnsubscribed() {
        Standort standort = new Standort();
        standort.Strasse = "Am Holzweg";
        standort.HausNr = "7";
        standort.HausNrZusatz = "b";
        AbfallkalenderMessagingService.registerTopic(standort);
        AbfallkalenderMessagingService.unregisterTopic(standort);
        // Runs whatever the subscribe and unsubscribe calls posted to the main looper, so their
        // log lines exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The topic is street, house number and suffix joined by tildes, with the space
        // percent-encoded: "Am Holzweg", "7", "b" gives Am%20Holzweg~7~b.
        assertEquals("Subscribed to: Am%20Holzweg~7~b", ShadowLog.getLogsForTag("Firebase").get(0).msg);
        assertEquals("Unsubscribed from: Am%20Holzweg~7~b", ShadowLog.getLogsForTag("Firebase").get(1).msg);
    }
}
