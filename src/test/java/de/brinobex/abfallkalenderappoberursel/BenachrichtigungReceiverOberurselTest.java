/*
 * Tests the Oberursel reminder receiver against the stub OData server, which is started before
 * each test and stopped after it. save writes Standorte with one reminder each, and receive calls
 * onReceive directly with an "id" extra naming the Standort by its index. The receiver loads
 * collection dates in the background and posts its result later, so the tests wait by running the
 * main looper until a notification or an alarm appears. scheduleAlarms is checked separately for
 * the repeating daily alarms it sets.
 */
package de.brinobex.abfallkalenderappoberursel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import de.brinobex.StubODataServer;
import de.brinobex.abfallkalenderapp.BenachrichtigungReceiver;
import de.brinobex.abfallkalenderapp.data.Benachrichtigung;
import de.brinobex.abfallkalenderapp.data.Preferences;
import de.brinobex.abfallkalenderapp.data.Standort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BenachrichtigungReceiverOberurselTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

    @Before
    public void startServer() throws Exception {
        // Starting is skipped if a server from an earlier start is still running.
        StubODataServer.start();
    }

    @After
    public void stopServer() {
        // Stopping in every case frees the port, even for the test that stopped the server itself.
        StubODataServer.stop();
    }

    /** Saves Standorte whose reminders have the given Aktiv values, for the previous day at 7:30. */
    private void save(String strasse, int... aktiv) {
        // Standorte are appended in argument order, so the position of each Aktiv value among the
        // arguments is the id that refers to it.
        Preferences preferences = new Preferences(context);
        for (int a : aktiv) {
            Standort standort = new Standort();
            standort.Strasse = strasse;
            standort.HausNr = "1";
            standort.HausNrZusatz = "";
            standort.HausNrKomplett = "1";
            Benachrichtigung benachrichtigung = new Benachrichtigung();
            benachrichtigung.Aktiv = a;
            benachrichtigung.Stunde = 7;
            benachrichtigung.Minute = 30;
            standort.Benachrichtigungen = new Benachrichtigung[]{benachrichtigung};
            preferences.Standorte.add(standort);
        }
        preferences.write();
    }

    private void receive(int id) {
        // The receiver is called directly rather than through a broadcast, so the "id" extra is
        // the only input besides the saved preferences.
        new BenachrichtigungReceiverOberursel().onReceive(context, new Intent(context, BenachrichtigungReceiverOberursel.class).putExtra("id", id));
    }

    @Test
    public void alarmPostsTomorrowsCollectionsOpeningTheStandort() throws Exception {
        // Marktplatz 1 has a collection every day.
        save("Marktplatz", 0, 1);
        // Id 1 is the second Standort, the only one whose reminder is active.
        receive(1);
        StubODataServer.await(() -> notifications.getAllNotifications().size() == 1);

        Notification notification = notifications.getNotification(1);
        // The title is the street and the full house number of that Standort.
        assertEquals("Marktplatz 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("Restabfall"));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the notification opens the start screen at the same Standort id.
        assertEquals(1, open.getIntExtra("id", -1));
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void failedLoadRetriesIn30Seconds() throws Exception {
        // With the server down, the load of collection dates fails.
        StubODataServer.stop();
        save("Marktplatz", 1);
        // The time is taken before receive, so the expected retry is now plus 30000 ms, allowed to
        // be off by up to 5000 ms.
        long now = System.currentTimeMillis();
        receive(0);
        StubODataServer.await(() -> alarms.peekNextScheduledAlarm() != null);

        ShadowAlarmManager.ScheduledAlarm retry = alarms.peekNextScheduledAlarm();
        assertTrue(Math.abs(retry.triggerAtTime - now - 30000) < 5000);
        // The retry alarm carries the same id, so the next attempt handles the same Standort.
        assertEquals(0, shadowOf(retry.operation).getSavedIntent().getIntExtra("id", -1));
        assertTrue(shadowOf(retry.operation).isImmutable());
        // A failed load posts no notification.
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void inactiveReminderPostsNothing() throws Exception {
        save("Marktplatz", 0);
        receive(0);
        // Nothing is expected to appear, so there is no condition to wait for; the sleep gives any
        // background work time to post, and idle runs what it posted.
        Thread.sleep(500);
        shadowOf(context.getMainLooper()).idle();
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void scheduleAlarmsSetsOneDailyAlarmPerActiveStandort() {
        // Two Standorte are saved, and only the second has an active reminder.
        save("Marktplatz", 0, 1);
        BenachrichtigungReceiver.scheduleAlarms(context, BenachrichtigungReceiverOberursel.class);

        // Only the active Standort gets an alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(1, shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1));
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        // The first trigger lies within the next day and falls on the saved 7:30 in local time.
        assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, trigger.get(Calendar.MINUTE));
    }
}
