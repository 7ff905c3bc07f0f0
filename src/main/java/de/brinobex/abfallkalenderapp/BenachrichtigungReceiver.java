/*
 * Schedules one repeating daily wake-up alarm per Standort whose first Benachrichtigung is active,
 * and handles those alarms when they fire. The Standort's index in preferences.Standorte is both
 * the alarm's request code and its "id" extra. onReceive holds a partial wake lock, resolves the
 * Standort from that index, and shifts today by Vortag days. It then hands off to the subclass's
 * loadData, where releasing the lock is left to the subclass. If loadData throws, a one-shot retry
 * is scheduled 30 seconds later under a separate request code.
 */
package de.brinobex.abfallkalenderapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import de.brinobex.abfallkalenderapp.data.Benachrichtigung;
import de.brinobex.abfallkalenderapp.data.Preferences;
import de.brinobex.abfallkalenderapp.data.Standort;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class BenachrichtigungReceiver extends BroadcastReceiver {
    // Offset for the request code of retry alarms, so they don't replace the daily alarm
    private static final int RETRY_ID = 10000;
    /**
     * Retry delay in milliseconds, 30000 = 30 s, added to the current time in retryAlarm.
     */
    private static final int RETRY_MILLISECONDS = 30000;

    /**
     * Set in onReceive and released through releaseWakeLock; it stays null when no PowerManager is
     * available, which releaseWakeLock tolerates.
     */
    PowerManager.WakeLock wakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ctrace:wakelock");
            // The timeout is 10 * 60 * 1000 = 600000 ms (ten minutes), so the lock drops on its
            // own even if it is never released.
            wakeLock.acquire(10 * 60 * 1000L);
        }

        // The index set by scheduleAlarm or retryAlarm; a missing extra (-1) or an index past the
        // end of the list yields null, and the lock is released at once.
        final int id = intent.getIntExtra("id", -1);
        final Preferences preferences = new Preferences(context.getApplicationContext());
        final Standort standort = id >=0 &&  id < preferences.Standorte.size() ? preferences.Standorte.get(id) : null;
        // Only the first Benachrichtigung counts, as in scheduleAlarms; an alarm that fires after
        // it was deactivated does nothing.
        if (standort != null && standort.Benachrichtigungen != null && standort.Benachrichtigungen.length > 0 && standort.Benachrichtigungen[0].Aktiv == 1) {
            Benachrichtigung benachrichtigung = standort.Benachrichtigungen[0];
            GregorianCalendar calendar = new GregorianCalendar();
            // Moves today forward by Vortag days, rolling over month ends, e.g. Vortag 1 on 31
            // January gives 1 February; loadData receives that date.
            calendar.add(Calendar.DAY_OF_MONTH,  benachrichtigung.Vortag);

            try {
                loadData(context, id, standort, calendar);
            } catch (Exception e) {
                // Only exceptions thrown synchronously by loadData land here; the retry reuses the
                // same subclass and Standort index.
                retryAlarm(context, getClass(), id);
                releaseWakeLock();
            }
        } else {
            releaseWakeLock();
        }
    }

    /**
     * Called with the wake lock held; on the normal path, releasing it via releaseWakeLock is left
     * to the implementation.
     */
    protected abstract void loadData(final Context context, final int standort_id, final Standort standort, final Calendar calendar);

    protected void releaseWakeLock() {
        if (wakeLock != null) wakeLock.release();
    }

    /**
     * Uses standort_id as the notification id, so each Standort has at most one visible reminder,
     * and a newer one replaces it.
     */
    protected void createNotification(Context context, Class<?> receiverClass, int standort_id, String title, String text) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final String appTitle = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

        Intent intent = new Intent(context, receiverClass);
        intent.putExtra("id", standort_id);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same channel id and settings as the push notifications, so both kinds of
            // notification share one channel.
            NotificationChannel notificationChannel = new NotificationChannel(context.getPackageName(), appTitle, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(appTitle);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            if (notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = new NotificationCompat.Builder(context, context.getPackageName())
                .setSmallIcon(android.R.drawable.ic_menu_delete)
                .setContentText(text)
                .setContentTitle(title)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(Notification.PRIORITY_HIGH)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .build();

        if (notificationManager != null) notificationManager.notify(standort_id, notification);
    }

    /**
     * Indices follow the current list order, so removing or reordering Standorte changes which
     * alarm points at which Standort.
     */
    public static void scheduleAlarms(Context context, Class<? extends BenachrichtigungReceiver> receiverClass) {
        Preferences preferences = new Preferences(context);
        if (preferences.Standorte != null) {
            for (int i = 0; i < preferences.Standorte.size(); i++) {
                Standort standort = preferences.Standorte.get(i);
                if (standort.Benachrichtigungen != null && standort.Benachrichtigungen.length > 0) {
                    Benachrichtigung benachrichtigung = standort.Benachrichtigungen[0];
                    scheduleAlarm(context, receiverClass, i, benachrichtigung);
                }
            }
        }
    }

    private static void scheduleAlarm(Context context, Class<? extends BenachrichtigungReceiver> receiverClass, int standort_id, Benachrichtigung benachrichtigung) {
        if (benachrichtigung.Aktiv != 1) return;

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, receiverClass);
        intent.putExtra("id", standort_id);
        // Request code standort_id with FLAG_UPDATE_CURRENT keeps exactly one daily pending intent
        // per Standort, matched again by later reschedules.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, standort_id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long triggerMillis = getTriggerMillis(benachrichtigung);
        if (alarmManager != null) {
            // Cancelling first drops any earlier schedule for this Standort before the new start
            // time is set.
            alarmManager.cancel(pendingIntent);
            // Fires first at triggerMillis, then roughly every INTERVAL_DAY (one day).
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerMillis, AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    protected static void retryAlarm(Context context, Class<? extends BenachrichtigungReceiver> receiverClass, int standort_id) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, receiverClass);
        intent.putExtra("id", standort_id);
        // Offsetting the request code keeps the retry apart from the daily alarm, e.g. Standort 2
        // uses 10002 instead of 2, so cancelling one leaves the other.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, standort_id + RETRY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MILLISECOND, RETRY_MILLISECONDS);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            // A one-shot alarm; if loadData fails again, onReceive schedules another retry.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }

    }

    /**
     * Gives the next occurrence of Stunde:Minute at second 0, e.g. at 18:30 with 07:00 set,
     * today's 07:00 has passed, so tomorrow 07:00 is returned; at 06:00 it stays today.
     */
    private static long getTriggerMillis(Benachrichtigung benachrichtigung) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, benachrichtigung.Stunde);
        calendar.set(Calendar.MINUTE, benachrichtigung.Minute);
        calendar.set(Calendar.SECOND, 0);
        if (calendar.before(new GregorianCalendar())) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }
}
