/*
 * Builds the text of the daily collection reminder for one saved address. It asks the service
 * operation for that address's dates in the calendar's year, keeps the dates that fall on the
 * calendar's day, turns each plan into a label and posts one notification with the labels joined.
 * The query runs in the background and its result arrives in onPostExecute, whose finally block
 * calls the inherited releaseWakeLock on every path: notification posted, nothing matching, or
 * retry scheduled after a failed request.
 */
package de.brinobex.abfallkalenderappoberursel;

import android.content.Context;

import de.brinobex.abfallkalenderapp.BenachrichtigungReceiver;
import de.brinobex.abfallkalenderapp.data.Standort;
import de.brinobex.abfallkalenderapp.models.Abfuhrtermin;
import de.brinobex.calendar.CalendarDay;
import de.brinobex.common.MetadataHelper;
import de.brinobex.common.StringHelper;
import de.brinobex.common.TimeZoneHelper;
import de.brinobex.odata.ODataQuery;
import de.brinobex.odata.ODataService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The daily reminder: loads the Standort's dates for the calendar's year and posts a notification
 * naming the collections on the calendar's day, in the words of StandortView. When the service
 * gives no result it retries in 30 s.
 */
public class BenachrichtigungReceiverOberursel extends BenachrichtigungReceiver {

    @Override
    protected void loadData(final Context context, final int standort_id, final Standort standort, final Calendar calendar) {
        // Captured outside the anonymous query because getClass() inside it would return the
        // anonymous ODataQuery subclass instead of this receiver.
        final Class<? extends BenachrichtigungReceiver> receiverClass = getClass();
        // Taken before the request starts; comparing CalendarDay values matches dates by year,
        // month and day and ignores the time part of each Termin.
        final CalendarDay day = CalendarDay.from(calendar);
        ODataService service = new ODataService(MetadataHelper.getUrl(context), context);
        new ODataQuery<Abfuhrtermin>(service, Abfuhrtermin.class, "AbfuhrtermineAbJahrInclAllgemeineTermineMitHausNrZus", null) {
            @Override
            protected void onPostExecute(List<Abfuhrtermin> result) {
                try {
                    // ODataQuery hands over null only on failure (HTTP status, network or JSON
                    // error); an empty list means no dates and simply posts nothing.
                    if (result == null) {
                        retryAlarm(context, receiverClass, standort_id);
                        return;
                    }
                    String text = "";
                    for (Abfuhrtermin abfuhrtermin : result) {
                        // Dates without a plan are skipped because getBezeichnung reads Abfuhrplan
                        // without a null check.
                        if (day.equals(CalendarDay.from(abfuhrtermin.Termin)) && abfuhrtermin.Abfuhrplan != null) {
                            // The joiner drops the starting empty text and the null label of
                            // unknown plans, so two matches give "Restabfall, Bioabfall" with no
                            // stray comma.
                            text = StringHelper.joinIfNotIsNullOrEmpty(", ", text, getBezeichnung(abfuhrtermin));
                        }
                    }
                    if (!text.isEmpty()) {
                        createNotification(context, StartActivity.class, standort_id, standort.Strasse + " " + standort.HausNrKomplett, text);
                    }
                } finally {
                    // In finally so that the wake lock is released even when building the text
                    // throws.
                    releaseWakeLock();
                }
            }
        }.params(
                new ODataQuery.Param("strasse", standort.Strasse),
                new ODataQuery.Param("hausNr", standort.HausNr, false),
                new ODataQuery.Param("hausNrZus", standort.HausNrZusatz),
                new ODataQuery.Param("abfuhrplaeneid", "0", false),
                new ODataQuery.Param("jahr", Integer.toString(calendar.get(Calendar.YEAR)), false))
                .orderby("Termin")
                .expand("Abfuhrplan/AbfallartenObj")
                .execute();
    }

    /** The kind of collection by the plan's prefix, as StandortView tells them apart; null for none. */
    private static String getBezeichnung(Abfuhrtermin abfuhrtermin) {
        // A missing Bezeichnung becomes "" and matches no prefix, so the result is null;
        // upper-casing makes each prefix test case-insensitive, e.g. "Restmüll 14-täglich" gives
        // "RESTMÜLL…" and so "Restabfall".
        String planStart = abfuhrtermin.Abfuhrplan.Bezeichnung == null ? "" : abfuhrtermin.Abfuhrplan.Bezeichnung.toUpperCase();
        if (planStart.startsWith("R") || planStart.startsWith("KMF R")) return "Restabfall";
        if (planStart.startsWith("B") || planStart.startsWith("KMF B")) return "Bioabfall";
        if (planStart.startsWith("P") || planStart.startsWith("KMF P")) return "Altpapier";
        if (planStart.startsWith("DSD")) return "Gelber Sack";
        if (planStart.startsWith("WEIH")) return "Weihnachtsbaumsammlung";
        // Any plan left that starts with S counts as a Schadstoffmobil stop; its times are shifted
        // so the wall-clock time the service sent is what gets printed.
        if (planStart.startsWith("S")) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.GERMANY);
            // A missing Beginn or Ende leaves that side empty; with both set at 09:00 and 11:30
            // the label reads "Schadstoffmobil <Bezeichnung3> 09:00-11:30 Uhr".
            String beginn = abfuhrtermin.Beginn != null ? sdf.format(TimeZoneHelper.convertToUTC(abfuhrtermin.Beginn)) : "";
            String ende = abfuhrtermin.Ende != null ? sdf.format(TimeZoneHelper.convertToUTC(abfuhrtermin.Ende)) : "";
            return "Schadstoffmobil " + abfuhrtermin.Abfuhrplan.Bezeichnung3 + " " + beginn + "-" + ende + " Uhr";
        }
        // Null labels are dropped by the joiner in loadData, so unknown plans add nothing to the
        // text.
        return null;
    }
}
