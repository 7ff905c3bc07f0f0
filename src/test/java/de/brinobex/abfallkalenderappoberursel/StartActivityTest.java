/*
 * Tests the start screen end to end against the stub OData server, started before each test and
 * stopped after it. enter fills the address form and taps add; startWith does so on a fresh
 * activity and waits until the progress view is gone, meaning the collection dates have loaded.
 * The screen is a ViewFlipper whose page 0 holds the reminder settings, page 1 the date list and
 * page 2 the calendar, switched by the arrow images. Each test reads the stored state back through
 * a new Preferences and the Firebase log lines, and reads alarms through the AlarmManager shadow.
 */
package de.brinobex.abfallkalenderappoberursel;

import static de.brinobex.StubODataServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.robolectric.RuntimeEnvironment;

import de.brinobex.StubODataServer;
import de.brinobex.abfallkalenderapp.data.Benachrichtigung;
import de.brinobex.abfallkalenderapp.data.Preferences;
import de.brinobex.abfallkalenderapp.data.Standort;
import de.brinobex.calendar.CalendarDay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        StubODataServer.start();
    }

    @After
    public void stopServer() {
        StubODataServer.stop();
    }

    private static void enter(StartActivity activity, String strasse, String hausNr, String zusatz) {
        ((EditText) activity.findViewById(R.id.etStrasse)).setText(strasse);
        ((EditText) activity.findViewById(R.id.etHausNr)).setText(hausNr);
        ((EditText) activity.findViewById(R.id.etHausNrZusatz)).setText(zusatz);
        // Tapping add both stores the address and starts loading its dates, so callers that need
        // the list must wait afterwards.
        activity.findViewById(R.id.btnHinzufuegen).performClick();
    }

    private static StartActivity startWith(String strasse, String hausNr) throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        enter(activity, strasse, hausNr, "");
        await(() -> activity.findViewById(R.id.llProgress).getVisibility() == View.GONE);
        return activity;
    }

    private static ViewFlipper flipper(StartActivity activity) {
        // The ViewFlipper is the first child of the content view, so its displayed child index
        // tells which page is shown.
        return (ViewFlipper) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private Date parseRow(Object row) throws Exception {
        String termin = (String) ((Map<?, ?>) row).get("Termin");
        // A Termin reads as a day name, a comma and a space, then a date in the locale's short
        // format; only the part after ", " is parsed.
        return DateFormat.getDateFormat(context).parse(termin.substring(termin.indexOf(", ") + 2));
    }

    @Test
    public void addingStandortListsComingDatesOneRowPerDay() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // A street of only a space is rejected: nothing is stored and the address form stays on
        // screen.
        enter(activity, " ", "12", "");
        assertTrue(new Preferences(context).Standorte.isEmpty());
        assertNotNull(activity.findViewById(R.id.etStrasse));

        enter(activity, "Hohemarkstraße", "12", "a");
        Preferences preferences = new Preferences(context);
        assertEquals(1, preferences.Standorte.size());
        // The stored full house number is number plus suffix, here 12 and a giving 12a.
        assertEquals("12a", preferences.Standorte.get(0).HausNrKomplett);
        assertEquals("Hohemarkstraße 12a", ((TextView) activity.findViewById(R.id.tvStandort)).getText().toString());
        await(() -> activity.findViewById(R.id.llProgress).getVisibility() == View.GONE);

        ListView list = activity.findViewById(R.id.lvKalender);
        // More than ten rows show that the stub data was loaded, not only a few entries.
        assertTrue(list.getAdapter().getCount() > 10);
        Date today = CalendarDay.today().getDate();
        Date previous = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            Date day = parseRow(row);
            // Each day must be today or later and strictly after the previous row, so every day
            // appears in one row only.
            assertFalse(day.before(today));
            if (previous != null) assertTrue(day.after(previous));
            previous = day;
            // Besides the Termin, each row must hold at least one more entry.
            assertTrue(row.size() > 1);
        }
        // Adding the Standort subscribes its topic, with ß percent-encoded in the street.
        assertTrue(ShadowLog.getLogsForTag("Firebase").stream()
                .anyMatch(log -> log.msg.equals("Subscribed to: Hohemarkstra%C3%9Fe~12~a")));
    }

    private static List<TextView> dayCells(View view, List<TextView> out) {
        // Only text views tagged with a CalendarDay count as day cells, so header and weekday
        // labels are left out; the search goes depth-first.
        if (view instanceof TextView && view.getTag() instanceof CalendarDay) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dayCells(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static boolean anyRowShown(StartActivity activity) {
        // Each id is the row of one kind of collection; any visible row means the selected day has
        // a collection.
        for (int id : new int[]{R.id.llRest, R.id.llBio, R.id.llPapier, R.id.llGelb, R.id.llSchadstoff, R.id.llWeihnachtsbaum}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) return true;
        }
        return false;
    }

    @Test
    public void tappingCalendarDayShowsItsCollections() throws Exception {
        StartActivity activity = startWith("Hohemarkstraße", "12");
        activity.findViewById(R.id.ivKalender).performClick();
        // The calendar arrow flips to page 2.
        assertEquals(2, flipper(activity).getDisplayedChild());

        TextView marked = null;
        TextView unmarked = null;
        View calendar = activity.findViewById(R.id.calendarView);
        for (TextView cell : dayCells(calendar, new ArrayList<>())) {
            // Disabled cells and today's cell are skipped, so the tap lands on a day other than
            // today that can be selected.
            if (!cell.isEnabled() || cell.getTag().equals(CalendarDay.today())) continue;
            // The bottom compound drawable, at index 3, marks a day with a collection; the first
            // marked and first unmarked cells are kept.
            if (cell.getCompoundDrawables()[3] != null && marked == null) marked = cell;
            if (cell.getCompoundDrawables()[3] == null && unmarked == null) unmarked = cell;
        }
        assertNotNull(marked);
        marked.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDatum2).getVisibility());
        // The date line must end with the tapped day in the locale's short date format.
        assertTrue(((TextView) activity.findViewById(R.id.tvDatum)).getText().toString()
                .endsWith(DateFormat.getDateFormat(context).format(((CalendarDay) marked.getTag()).getDate())));
        assertTrue(anyRowShown(activity));

        // Every enabled day may carry a mark, so the unmarked case is checked only when such a
        // cell exists.
        if (unmarked != null) {
            unmarked.performClick();
            assertFalse(anyRowShown(activity));
        }
    }

    @Test
    public void arrowsFlipPagesAndBackFlipsBackFirst() throws Exception {
        StartActivity activity = startWith("Hohemarkstraße", "12");
        ViewFlipper flipper = flipper(activity);
        // After loading, the date list on page 1 is shown.
        assertEquals(1, flipper.getDisplayedChild());

        activity.findViewById(R.id.ivBenachrichtigung).performClick();
        assertEquals(0, flipper.getDisplayedChild());
        activity.findViewById(R.id.ivBenachrichtigungZurueckRechts).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        activity.findViewById(R.id.ivKalender).performClick();
        assertEquals(2, flipper.getDisplayedChild());
        activity.findViewById(R.id.ivKalenderZurueckRechts).performClick();
        assertEquals(1, flipper.getDisplayedChild());

        activity.findViewById(R.id.ivBenachrichtigung).performClick();
        // Back on the reminder page returns to the list instead of leaving; only a second back on
        // the list finishes the activity.
        activity.onBackPressed();
        assertEquals(1, flipper.getDisplayedChild());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private ClickableSpan span(StartActivity activity, int index) {
        TextView text = activity.findViewById(R.id.tvBenachrichtigung);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // Spans are sorted by where they start, so index 0 is the first clickable part of the
        // sentence (the day) and index 1 the second (the time).
        java.util.Arrays.sort(spans, (a, b) -> spanned.getSpanStart(a) - spanned.getSpanStart(b));
        return spans[index];
    }

    @Test
    public void reminderSettingsAreStoredAndScheduled() throws Exception {
        StartActivity activity = startWith("Hohemarkstraße", "12");
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        TextView text = activity.findViewById(R.id.tvBenachrichtigung);
        // A new Standort shows the default reminder: previous day at 18:00.
        assertEquals("Erinnerung am Vortag um 18:00 Uhr", text.getText().toString());

        activity.findViewById(R.id.cbBenachrichtigung).performClick();
        // Checking the box stores the reminder as active and sets one alarm that repeats daily.
        assertEquals(1, new Preferences(context).Standorte.get(0).Benachrichtigungen[0].Aktiv);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);

        span(activity, 0).onClick(text);
        // Item 1 of the day choice sets Vortag to 0, the collection day itself, while the reminder
        // stays active.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Benachrichtigung benachrichtigung = new Preferences(context).Standorte.get(0).Benachrichtigungen[0];
        assertEquals(0, benachrichtigung.Vortag);
        assertEquals(1, benachrichtigung.Aktiv);
        assertEquals("Erinnerung am Abfuhrtag um 18:00 Uhr", text.getText().toString());

        span(activity, 1).onClick(text);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picked time 6:05 is shown with two-digit hours and minutes, 06:05.
        picker.updateTime(6, 5);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        benachrichtigung = new Preferences(context).Standorte.get(0).Benachrichtigungen[0];
        assertEquals(6, benachrichtigung.Stunde);
        assertEquals(5, benachrichtigung.Minute);
        assertEquals("Erinnerung am Abfuhrtag um 06:05 Uhr", text.getText().toString());
        Calendar trigger = Calendar.getInstance();
        // Changing the time reschedules the alarm, so its next trigger is at 6:05 local time.
        trigger.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(6, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, trigger.get(Calendar.MINUTE));
    }

    @Test
    public void standortWithoutStoredReminderShowsTheDefaultAndStoresItOnTap() {
        // The Standort is saved without any reminder array, the case of data stored before
        // reminders existed.
        Preferences preferences = new Preferences(context);
        Standort standort = new Standort();
        standort.Strasse = "Marktplatz";
        standort.HausNr = "1";
        standort.HausNrZusatz = "";
        standort.HausNrKomplett = "1";
        preferences.Standorte.add(standort);
        preferences.write();

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The screen opens without waiting for the server; the default text is shown even though
        // nothing is stored for the reminder.
        assertEquals("Erinnerung am Vortag um 18:00 Uhr", ((TextView) activity.findViewById(R.id.tvBenachrichtigung)).getText().toString());
        activity.findViewById(R.id.cbBenachrichtigung).performClick();
        // Tapping the checkbox creates the reminder and stores it as active.
        assertEquals(1, new Preferences(context).Standorte.get(0).Benachrichtigungen[0].Aktiv);
    }

    private static void clickMenu(StartActivity activity, int item) {
        activity.findViewById(R.id.ivPopupMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric does not tap menu items, so the popup's click listener is called directly
        // with the item found by id.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void deletingFromPopupMenuAsksThenRemovesAndUnsubscribes() throws Exception {
        StartActivity activity = startWith("Adenauerallee", "3");
        clickMenu(activity, R.id.menu_standort_loeschen);
        // Delete first asks for confirmation; the Standort is still stored until it is confirmed.
        assertEquals(1, new Preferences(context).Standorte.size());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the unsubscribe post its log line before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new Preferences(context).Standorte.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Firebase").stream()
                .anyMatch(log -> log.msg.equals("Unsubscribed from: Adenauerallee~3~")));
        // After deleting, the activity starts a new start screen.
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addingAnotherStandortFromPopupMenuShowsIt() throws Exception {
        StartActivity activity = startWith("Adenauerallee", "3");
        clickMenu(activity, R.id.menu_standort_hinzufuegen);
        // The menu entry shows the address form again on the same activity, so enter can fill it.
        enter(activity, "Marktplatz", "1", "");

        Preferences preferences = new Preferences(context);
        assertEquals(2, preferences.Standorte.size());
        // The new Standort is appended at index 1 and becomes the current one.
        assertEquals(1, preferences.AktuellerStandort);
        assertEquals("Marktplatz 1", ((TextView) activity.findViewById(R.id.tvStandort)).getText().toString());

        // An "id" extra of 0 opens the first Standort, and because a Standort exists no address
        // form is built.
        StartActivity first = Robolectric.buildActivity(StartActivity.class, new Intent(context, StartActivity.class).putExtra("id", 0)).setup().get();
        assertEquals("Adenauerallee 3", ((TextView) first.findViewById(R.id.tvStandort)).getText().toString());
        assertNull(first.findViewById(R.id.etStrasse));
    }
}
