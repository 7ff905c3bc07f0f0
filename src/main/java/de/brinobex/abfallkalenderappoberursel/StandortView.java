/*
 * Binds one location's screen, a ViewFlipper of three pages that opens on page 1, with icons that
 * flip to page 0 or page 2 and back. The constructor starts an OData query for this address's
 * collection dates and then runs initialize(), which fills the address headers, the calendar
 * widget and the notification text. When the query returns, AbfuhrterminODataQuery fills
 * kalenderMap, the date list and the calendar's event dots. Picking a day in the calendar runs
 * neuesDatumAnzeigen, which reads kalenderMap to show one row per waste type. Notification edits
 * go through getBenachrichtigung and the two setBenachrichtigung overloads, which reload
 * Preferences, change the first entry of this location, write it back and reschedule alarms.
 */
package de.brinobex.abfallkalenderappoberursel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import de.brinobex.abfallkalenderapp.data.Benachrichtigung;
import de.brinobex.abfallkalenderapp.data.Preferences;
import de.brinobex.abfallkalenderapp.data.Standort;
import de.brinobex.abfallkalenderapp.models.Abfuhrtermin;
import de.brinobex.calendar.CalendarDay;
import de.brinobex.calendar.MaterialCalendarView;
import de.brinobex.calendar.OnDateChangedListener;
import de.brinobex.calendar.decorators.EventDecorator;
import de.brinobex.calendar.decorators.HighlightWeekendsDecorator;
import de.brinobex.common.MetadataHelper;
import de.brinobex.common.StringHelper;
import de.brinobex.common.TimeZoneHelper;
import de.brinobex.odata.ODataQuery;
import de.brinobex.odata.ODataService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class StandortView
{
    private Activity activity;
    private Preferences preferences;
    private ViewFlipper viewFlipper;
    /**
     * Maps the day's CalendarDay.toString() plus '|' plus a running count to the plan text of one
     * collection. The count keeps several collections on the same day from overwriting each other.
     * onPostExecute fills it and neuesDatumAnzeigen reads it.
     */
    private HashMap<String, String> kalenderMap;
    private MaterialCalendarView widget;
    /**
     * Day whose collections are shown. The calendar listener sets it, and the query result
     * defaults it to today when it is still null.
     */
    private CalendarDay checkday;
    /**
     * Display labels for the waste types; SM is only used as the prefix of the composed
     * Schadstoffmobil text.
     */
    private String Rest = "Restabfall";
    private String Bio = "Bioabfall";
    private String LVP = "Gelber Sack";
    private String Papier = "Altpapier";
    private String SM = "Schadstoffmobil";
    private String WH = "Weihnachtsbaumsammlung";
    /**
     * Key passed to preferences.Standorte.get; every lookup of this location's data goes through
     * it.
     */
    private int standortId;

    /**
     * Wires the page-flip icons and hides all waste-type rows, then starts the date query before
     * initialize() runs. The query's result handler uses kalenderMap and widget, which
     * initialize() sets, so that handler must not run before this constructor returns.
     */
    StandortView(Activity activity, ViewFlipper viewFlipper, int standortId)
    {
        this.activity = activity;
        this.viewFlipper = viewFlipper;
        this.standortId = standortId;

        this.preferences = new Preferences(activity.getApplicationContext());
        Standort standort = this.preferences.Standorte.get(standortId);
        String strasse = standort.Strasse;

        // ivBenachrichtigung flips back to page 0 and ivKalender forward to page 2; the back icons
        // on those pages each flip the opposite way, to page 1.
        ImageView imageViewPrevious = viewFlipper.findViewById(R.id.ivBenachrichtigung);
        imageViewPrevious.setOnClickListener(new OnClickListenerPrevious());
        ImageView imageViewNext = viewFlipper.findViewById(R.id.ivKalender);
        imageViewNext.setOnClickListener(new OnClickListenerNext());

        ImageView imageViewBNLeft = viewFlipper.findViewById(R.id.ivBenachrichtigungZurueckLinks);
        imageViewBNLeft.setOnClickListener(new OnClickListenerNext());
        ImageView imageViewBNRight = viewFlipper.findViewById(R.id.ivBenachrichtigungZurueckRechts);
        imageViewBNRight.setOnClickListener(new OnClickListenerNext());

        ImageView imageViewCLeft = viewFlipper.findViewById(R.id.ivKalenderZurueckLinks);
        imageViewCLeft.setOnClickListener(new OnClickListenerPrevious());
        ImageView imageViewCRight = viewFlipper.findViewById(R.id.ivKalenderZurueckRechts);
        imageViewCRight.setOnClickListener(new OnClickListenerPrevious());

        // The rows stay hidden until a selected day or the query result decides which waste types
        // apply.
        viewFlipper.findViewById(R.id.llRest).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llBio).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llPapier).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llGelb).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llSchadstoff).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llWeihnachtsbaum).setVisibility(View.GONE);

        ListView lv = viewFlipper.findViewById(R.id.lvKalender);
        ODataService service = new ODataService(MetadataHelper.getUrl(activity), activity);
        AbfuhrterminODataQuery query = new AbfuhrterminODataQuery(service, "AbfuhrtermineAbJahrInclAllgemeineTermineMitHausNrZus", activity, lv);
        // Selects this street, house number and suffix for the current year; results come ordered
        // by Termin, with each plan's waste types expanded.
        query.params(
                new ODataQuery.Param("strasse", strasse),
                new ODataQuery.Param("hausNr", standort.HausNr, false),
                new ODataQuery.Param("hausNrZus", standort.HausNrZusatz),
                new ODataQuery.Param("abfuhrplaeneid", "0", false),
                new ODataQuery.Param("jahr", Integer.toString(Calendar.getInstance().get(Calendar.YEAR)), false))
                .orderby("Termin")
                .expand("Abfuhrplan/AbfallartenObj")
                .execute();

        // Reads the stored entry; null when the location has no notification entries.
        final Benachrichtigung benachrichtigung = getBenachrichtigung();

        final TextView tvBenachrichtigung = viewFlipper.findViewById(R.id.tvBenachrichtigung);
        tvBenachrichtigung.setEnabled(benachrichtigung != null && benachrichtigung.Aktiv == 1);

        CheckBox cb = viewFlipper.findViewById(R.id.cbBenachrichtigung);
        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not write anything back.
        cb.setChecked(benachrichtigung != null && benachrichtigung.Aktiv == 1);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Re-reads the stored entry so that toggling keeps its Vortag choice and changes
                // only Aktiv.
                Benachrichtigung benachrichtigung = getBenachrichtigung();
                benachrichtigung = setBenachrichtigung(isChecked, benachrichtigung != null && benachrichtigung.Vortag == 1);
                tvBenachrichtigung.setEnabled(benachrichtigung != null && benachrichtigung.Aktiv == 1);
                updateBenachrichtigungText(benachrichtigung);
            }
        });

        initialize();
    }

    private void initialize()
    {
        // Page 1 is the start page; the back icons on pages 0 and 2 return here.
        viewFlipper.setDisplayedChild(1);
        // A fresh map each time. It stays empty until the query result arrives, and
        // neuesDatumAnzeigen shows nothing while it is empty.
        kalenderMap = new HashMap<>();

        // Reloads the stored preferences so the header text reflects the current stored location
        // data.
        preferences.read();

        Standort standort = preferences.Standorte.get(standortId);
        // Street and HausNrKomplett joined by one space; the same text heads all three pages.
        String strasse = String.format("%s %s", standort.Strasse, standort.HausNrKomplett);

        TextView tv;
        tv = viewFlipper.findViewById(R.id.tvStandort);
        tv.setText(strasse);
        tv = viewFlipper.findViewById(R.id.tvKalenderStandort);
        tv.setText(strasse);
        tv = viewFlipper.findViewById(R.id.tvBenachrichtigungStandort);
        tv.setText(strasse);

        addListenerOnButton();

        this.widget = viewFlipper.findViewById(R.id.calendarView);
        widget.setShowOtherDates(false);

        Calendar cal = Calendar.getInstance();
        // Today starts selected, matching the checkday default that the query result uses.
        widget.setSelectedDate(cal.getTime());
        widget.setHeaderTextAppearance(R.style.TextAppearance_AppCompat_Large);
        widget.setDateTextAppearance(R.style.TextAppearance_AppCompat_Medium);
        widget.setWeekDayTextAppearance(R.style.TextAppearance_AppCompat_Medium);
        widget.setShowOtherDates(false);
        widget.invalidateDecorators();

        // Moves the date to January 1 of the current year as a first lower bound; onPostExecute
        // later replaces it with minDay.
        cal.set(cal.get(Calendar.YEAR), Calendar.JANUARY, 1);
        widget.setMinimumDate(cal.getTime());

        // Each tap stores the day and redraws the detail rows from kalenderMap.
        widget.setOnDateChangedListener(new OnDateChangedListener() {
            @Override
            public void onDateChanged(MaterialCalendarView widget, CalendarDay date) {
                checkday = date;
                neuesDatumAnzeigen();
            }
        });

        // Without a stored entry the text shows the defaults that the first change stores.
        Benachrichtigung benachrichtigung = getBenachrichtigung();
        updateBenachrichtigungText(benachrichtigung != null ? benachrichtigung : new Benachrichtigung());
    }

    /**
     * Shows the collections for checkday by scanning every kalenderMap key whose day part matches,
     * so its cost grows with the whole year's entries.
     */
    private void neuesDatumAnzeigen()
    {
        // Everything is hidden first so rows left from the previously selected day disappear when
        // the new day has fewer types.
        viewFlipper.findViewById(R.id.llDatum2).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llRest).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llBio).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llPapier).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llGelb).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llSchadstoff).setVisibility(View.GONE);
        viewFlipper.findViewById(R.id.llWeihnachtsbaum).setVisibility(View.GONE);

        Date date = checkday.getDate();
        // Weekday name plus the locale's short date; under a US locale, for example, this gives
        // "Monday, 1/6/25".
        String termin = DateFormat.format("EEEE, ", date) + DateFormat.getDateFormat(activity).format(date);

        // While the map is empty (no result yet, or no upcoming dates) the date header also stays
        // hidden.
        if (!kalenderMap.isEmpty())
        {
            ((TextView)viewFlipper.findViewById(R.id.tvDatum)).setText(termin);
            viewFlipper.findViewById(R.id.llDatum2).setVisibility(View.VISIBLE);

            for (String key : kalenderMap.keySet())
            {
                // Compares the part before the first '|' with checkday's toString(), which is
                // exactly how onPostExecute built the key.
                if(key.substring(0, key.indexOf('|')).equals(checkday.toString()))
                {
                    String text = kalenderMap.get(key);
                    if (text != null)
                    {
                        // Matches on the upper-cased plan text with the same prefixes
                        // onPostExecute uses. Schadstoffmobil values are composed texts starting
                        // with "Schadstoffmobil", so they land in the "S" branch and are shown
                        // verbatim.
                        if (text.toUpperCase().startsWith("R") || text.toUpperCase().startsWith("KMF R"))
                        {
                            viewFlipper.findViewById(R.id.llRest).setVisibility(View.VISIBLE);
                            ((TextView)viewFlipper.findViewById(R.id.tvRestBezeichnung)).setText(Rest);
                        }
                        else if (text.toUpperCase().startsWith("B") || text.toUpperCase().startsWith("KMF B"))
                        {
                            viewFlipper.findViewById(R.id.llBio).setVisibility(View.VISIBLE);
                            ((TextView)viewFlipper.findViewById(R.id.tvBioBezeichnung)).setText(Bio);
                        }
                        else if (text.toUpperCase().startsWith("P") || text.toUpperCase().startsWith("KMF P"))
                        {
                            viewFlipper.findViewById(R.id.llPapier).setVisibility(View.VISIBLE);
                            ((TextView)viewFlipper.findViewById(R.id.tvPapierBezeichnung)).setText(Papier);
                        }
                        else if (text.toUpperCase().startsWith("DSD"))
                        {
                            viewFlipper.findViewById(R.id.llGelb).setVisibility(View.VISIBLE);
                            ((TextView)viewFlipper.findViewById(R.id.tvGelbBezeichnung)).setText(LVP);
                        }
                        else if (text.toUpperCase().startsWith("S"))
                        {
                            viewFlipper.findViewById(R.id.llSchadstoff).setVisibility(View.VISIBLE);
                            ((TextView)viewFlipper.findViewById(R.id.tvSchadstoffBezeichnung)).setText(text);
                            // A TextView scrolls marquee text only while it is selected, and this
                            // composed text with times can be long.
                            viewFlipper.findViewById(R.id.tvSchadstoffBezeichnung).setSelected(true);
                        }
                        else if (text.toUpperCase().startsWith("WEIH"))
                        {
                            viewFlipper.findViewById(R.id.llWeihnachtsbaum).setVisibility(View.VISIBLE);
                            ((TextView)viewFlipper.findViewById(R.id.tvWeihnachtsbaumBezeichnung)).setText(WH);
                        }
                    }
                }
            }
        }
    }



    /**
     * Attaches the overflow icon, which opens a popup built from R.menu.menu.
     */
    private void addListenerOnButton() {

        ImageView ivPopupMenu = viewFlipper.findViewById(R.id.ivPopupMenu);

        ivPopupMenu.setOnClickListener((View v) -> {
            //Creating the instance of PopupMenu
            PopupMenu popup = new PopupMenu(activity, v);
            //Inflating the Popup using xml file
            popup.getMenuInflater()
                    .inflate(R.menu.menu, popup.getMenu());

            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener((MenuItem item) -> {

                // Forwards the choice to the activity's options handler, so popup items act like
                // options-menu items; its boolean reports whether the item was handled.
                return activity.onOptionsItemSelected(item);
            });

            popup.show(); //showing popup menu
        });
    }

    /**
     * Asks before deleting a location. "Ja" reloads preferences, removes
     * preferences.AktuellerStandort (not this view's standortId), writes, and opens StartActivity.
     */
    void openAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("BSO");
        builder.setMessage(R.string.dialog_delete_standort);
        builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                preferences.read();
                preferences.removeStandort(preferences.AktuellerStandort);
                preferences.write();

                Intent intent = new Intent(activity, StartActivity.class);
                // A negative request code makes this behave like startActivity, so no result comes
                // back.
                activity.startActivityForResult(intent, -1);
            }
        });
        builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Create the alert box
        AlertDialog alertBox = builder.create();
        alertBox.show();

    }

    /**
     * Renders the notification sentence with two tappable parts, the day choice and the time. It
     * expects a non-null entry; initialize passes a default entry when none is stored.
     */
    private void updateBenachrichtigungText(Benachrichtigung benachrichtigung)
    {
        TextView tv = viewFlipper.findViewById(R.id.tvBenachrichtigung);

        String notificationText = activity.getString(R.string.notification);
        String dayText = activity.getString(benachrichtigung.Vortag == 0 ? R.string.notification_collection_day : R.string.notification_previous_day);
        // The offset is taken before #tag# is replaced, so it marks where dayText starts.
        int tagPos = notificationText.indexOf("#tag#");
        notificationText = notificationText.replace("#tag#", dayText);
        // Two-digit 24-hour time; for example, Stunde 6 and Minute 5 give "06:05".
        String timeText = String.format(Locale.GERMAN, "%02d:%02d", benachrichtigung.Stunde, benachrichtigung.Minute);
        // Read after the #tag# replacement, so the offset already includes dayText's length. For
        // example, a dayText of 8 characters replacing the 5-character "#tag#" moves everything
        // after it by 3. This works only if #tag# comes before #zeit#, and both placeholders must
        // be present.
        int zeitPos = notificationText.indexOf("#zeit#");
        notificationText = notificationText.replace("#zeit#", timeText);

        Spannable spannable = (new Spannable.Factory()).newSpannable(notificationText);

        ClickableSpan tagClickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                // Item 0 is the previous day, so which == 0 stores Vortag = 1. Choosing either
                // item also sets Aktiv to 1, and the text is then rebuilt from the returned entry.
                new AlertDialog.Builder(activity).setItems(
                        new String[]{activity.getString(R.string.notification_previous_day), activity.getString(R.string.notification_collection_day)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Benachrichtigung benachrichtigung = setBenachrichtigung(true, which == 0);
                                updateBenachrichtigungText(benachrichtigung);
                            }
                        }).show();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // linkColor must be set before super.updateDrawState, which applies it. The colour
                // comes from the entry passed to this call: bright yellow when active, dim olive
                // when not.
                ds.linkColor = benachrichtigung.Aktiv == 1 ? Color.rgb(249, 227, 16) : Color.rgb(0x88, 0x88, 0);
                super.updateDrawState(ds);
            }
        };

        ClickableSpan zeitClickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                // Stores only the hour and minute, so Aktiv and Vortag stay as they are, then
                // redraws the sentence.
                TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Benachrichtigung benachrichtigung = setBenachrichtigung(hourOfDay, minute);
                        updateBenachrichtigungText(benachrichtigung);
                    }
                };
                // The 24-hour picker opens at the currently stored time.
                TimePickerDialog ti = new TimePickerDialog(activity, listener, benachrichtigung.Stunde, benachrichtigung.Minute, true);
                ti.setTitle("");
                ti.show();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.linkColor = benachrichtigung.Aktiv == 1 ? Color.rgb(249, 227, 16) : Color.rgb(0x88, 0x88, 0);
                super.updateDrawState(ds);
            }
        };

        // Each span covers exactly the inserted replacement text, from its recorded offset to that
        // offset plus its length.
        spannable.setSpan(tagClickableSpan, tagPos, tagPos + dayText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(zeitClickableSpan, zeitPos, zeitPos + timeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(spannable);
        // Grey base text marks an inactive notification, matching the dimmed link colour.
        tv.setTextColor(benachrichtigung.Aktiv == 1 ? Color.BLACK : Color.GRAY);
        // Without LinkMovementMethod the ClickableSpans would draw but never receive taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Reloads preferences on every call, so the result is the stored state, not a cached one. Only
     * the first entry of the location is used.
     */
    private Benachrichtigung getBenachrichtigung()
    {
        preferences.read();

        Standort standort = preferences.Standorte.get(standortId);

        if (standort != null && standort.Benachrichtigungen != null && standort.Benachrichtigungen.length > 0)
            return standort.Benachrichtigungen[0];
        return null;
    }

    /**
     * Reloads before changing anything, so the write starts from the stored data rather than an
     * older in-memory copy. It returns null only when the location is no longer stored.
     */
    private Benachrichtigung setBenachrichtigung(boolean aktiv, boolean vortag)
    {
        preferences.read();

        Standort standort = preferences.Standorte.get(standortId);
        if (standort == null)
            return null;

        if (standort.Benachrichtigungen == null || standort.Benachrichtigungen.length == 0)
        {
            // Creates a default first entry when none exists, so the first toggle also creates the
            // stored setting.
            standort.Benachrichtigungen = new Benachrichtigung[]{new Benachrichtigung()};
        }

        standort.Benachrichtigungen[0].Aktiv = aktiv ? 1 : 0;
        standort.Benachrichtigungen[0].Vortag = vortag ? 1 : 0;

        // The entry is written before scheduleAlarms is called; that call receives only the
        // activity and receiver class, not the entry.
        preferences.write();

        BenachrichtigungReceiverOberursel.scheduleAlarms(activity, BenachrichtigungReceiverOberursel.class);

        return standort.Benachrichtigungen[0];
    }

    /**
     * Same reload, create-if-missing, write and reschedule sequence as the other overload, but it
     * changes only the time and leaves Aktiv and Vortag unchanged.
     */
    private Benachrichtigung setBenachrichtigung(int stunde, int minute)
    {
        preferences.read();

        Standort standort = preferences.Standorte.get(standortId);
        if (standort == null)
            return null;

        if (standort.Benachrichtigungen == null || standort.Benachrichtigungen.length == 0)
        {
            standort.Benachrichtigungen = new Benachrichtigung[]{new Benachrichtigung()};
        }

        standort.Benachrichtigungen[0].Stunde = stunde;
        standort.Benachrichtigungen[0].Minute = minute;

        preferences.write();

        BenachrichtigungReceiverOberursel.scheduleAlarms(activity, BenachrichtigungReceiverOberursel.class);

        return standort.Benachrichtigungen[0];
    }

    /**
     * Handles back navigation inside the flipper by clicking the page's own back icon, so the same
     * animation runs. It returns false on page 1, letting the caller handle back itself.
     */
    boolean flipBack()
    {
        if (viewFlipper.getDisplayedChild() == 0)
        {
            ImageView iv = viewFlipper.findViewById(R.id.ivBenachrichtigungZurueckLinks);
            iv.performClick();
            return true;
        }
        else if (viewFlipper.getDisplayedChild() == 2)
        {
            ImageView iv = viewFlipper.findViewById(R.id.ivKalenderZurueckLinks);
            iv.performClick();
            return true;
        }
        return false;
    }

    /**
     * The flipper itself is the view that holds all three pages.
     */
    View getView()
    {
        return viewFlipper;
    }

    /**
     * Query whose result handler builds the date list, kalenderMap, the calendar's event days and,
     * for checkday, the detail rows.
     */
    private class AbfuhrterminODataQuery extends ODataQuery<Abfuhrtermin>
    {
        private Context context;
        private ListView lvKalender;

        AbfuhrterminODataQuery(ODataService oDataService, String databaseName, Context context, ListView lvKalender)
        {
            super(oDataService, Abfuhrtermin.class, databaseName, null);
            this.context = context;
            this.lvKalender = lvKalender;
        }

        /**
         * Runs once per result. Any exception stops processing where it occurs and is only
         * printed; by then the progress row is already hidden.
         */
        @Override
        protected void onPostExecute(List<Abfuhrtermin> result)
        {
            try
            {
                viewFlipper.findViewById(R.id.llProgress).setVisibility(View.GONE);

                // Cleared so a repeated result does not keep entries from the previous one.
                kalenderMap.clear();

                // Today's start at midnight, so dates earlier today are kept and only days before
                // today are skipped.
                Calendar currentCal = Calendar.getInstance();
                currentCal.set(Calendar.HOUR_OF_DAY, 0);
                currentCal.set(Calendar.MINUTE, 0);
                currentCal.set(Calendar.SECOND, 0);
                currentCal.set(Calendar.MILLISECOND, 0);

                List<String> termine = new ArrayList<>();
                ArrayList<CalendarDay> termineList = new ArrayList<>();
                CalendarDay minDay = CalendarDay.today();
                CalendarDay maxDay = CalendarDay.today();
                if (checkday == null)
                    checkday = CalendarDay.today();

                Map<String, Map<String, String>> items = new TreeMap<>();
                int count = 0;
                for (Abfuhrtermin abfuhrtermin : result)
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(abfuhrtermin.Termin);
                    CalendarDay terminDay = CalendarDay.from(cal);
                    // For example, a Termin yesterday compares as earlier and is skipped, while
                    // one at today's midnight compares equal and is kept.
                    if (currentCal.compareTo(cal) > 0)
                        continue;
                    if (terminDay.isBefore(minDay))
                        minDay = CalendarDay.from(terminDay.getYear(), terminDay.getMonth(), 1);
                    // maxDay becomes the last day of the latest date's month. For example,
                    // 2025-03-14 becomes 03-01, then 04-01, then 03-31, so the calendar can show
                    // that whole month.
                    if (terminDay.isAfter(maxDay))
                    {
                        cal = terminDay.getCalendar();
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.add(Calendar.MONTH, 1);
                        cal.add(Calendar.DAY_OF_MONTH, -1);
                        maxDay = CalendarDay.from(cal);
                    }
                    // Counts every kept date, never resets, and gives each kalenderMap key a
                    // unique suffix.
                    count++;
                    // yyyyMMdd keys sort chronologically in the TreeMap, so the list comes out in
                    // date order with one row per day.
                    String key = DateFormat.format("yyyyMMdd", abfuhrtermin.Termin).toString();
                    Map<String, String> item = new HashMap<>();
                    String termin = DateFormat.format("EEEE, ", abfuhrtermin.Termin) + DateFormat.getDateFormat(context).format(abfuhrtermin.Termin);
                    // A second collection on the same day adds to that day's existing map instead
                    // of starting a new row.
                    if (items.containsKey(key))
                        item = items.get(key);
                    else
                        item.put("Termin", termin);

                    String bezeichnung = abfuhrtermin.Abfuhrplan.Bezeichnung;
                    String abfuhrplan = bezeichnung;
                    String planStart = abfuhrplan.toUpperCase();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.GERMANY);
                    // A missing Beginn or Ende becomes empty text, so the range can read like
                    // "-12:00".
                    String beginnText = abfuhrtermin.Beginn != null ? sdf.format(TimeZoneHelper.convertToUTC(abfuhrtermin.Beginn)) : "";
                    String endeText = abfuhrtermin.Ende != null ? sdf.format(TimeZoneHelper.convertToUTC(abfuhrtermin.Ende)) : "";

                    // Each type gets its own map key, and the earlier text for that key on that
                    // day is passed along with the new label.
                    if (planStart.startsWith("R") || planStart.startsWith("KMF R"))
                    {
                        item.put("AbfuhrplanRest", StringHelper.joinIfNotIsNullOrEmpty(" ", item.get("AbfuhrplanRest"), Rest + "  "));
                    }
                    else if (planStart.startsWith("B") || planStart.startsWith("KMF B"))
                    {
                        item.put("AbfuhrplanBio", StringHelper.joinIfNotIsNullOrEmpty(" ", item.get("AbfuhrplanBio"), Bio + "  "));
                    }
                    else if (planStart.startsWith("P") || planStart.startsWith("KMF P"))
                    {
                        item.put("AbfuhrplanPapier", StringHelper.joinIfNotIsNullOrEmpty(" ", item.get("AbfuhrplanPapier"), Papier + "  "));
                    }
                    else if (planStart.startsWith("DSD"))
                    {
                        item.put("AbfuhrplanGelb", StringHelper.joinIfNotIsNullOrEmpty(" ", item.get("AbfuhrplanGelb"), LVP + "  "));
                    }
                    else if (planStart.startsWith("WEIH"))
                    {
                        item.put("AbfuhrplanWeih", StringHelper.joinIfNotIsNullOrEmpty(" ", item.get("AbfuhrplanWeih"), WH + "  "));
                    }
                    else if (planStart.startsWith("S"))
                    {
                        // Composes text such as "Schadstoffmobil <Bezeichnung3>  08:00-09:30 Uhr".
                        // It becomes the kalenderMap value, which starts with "S" and is shown
                        // unchanged.
                        abfuhrplan = SM + " " + abfuhrtermin.Abfuhrplan.Bezeichnung3 + "  " + beginnText + "-" + endeText + " Uhr";
                        item.put("AbfuhrplanSonderabfall", StringHelper.joinIfNotIsNullOrEmpty("\n", item.get("AbfuhrplanSonderabfall"), abfuhrplan));
                    }

                    // Size above 1 means the day map holds more than its "Termin" text, that is, a
                    // waste type was matched for this or an earlier collection that day. A new day
                    // with an unmatched plan is dropped.
                    if (item.size() > 1)
                    {
                        termineList.add(terminDay);
                        items.put(key, item);
                        kalenderMap.put(terminDay.toString() + "|" + count, abfuhrplan);
                    }

                    // For the selected day, rows are shown directly while building, so no tap is
                    // needed after loading.
                    if (checkday.equals(terminDay))
                    {
                        viewFlipper.findViewById(R.id.llDatum2).setVisibility(View.VISIBLE);
                        ((TextView) viewFlipper.findViewById(R.id.tvDatum)).setText(termin);

                        // A Bezeichnung already handled for this day is not handled again.
                        if (!termine.contains(bezeichnung))
                        {
                            if (planStart.startsWith("R") || planStart.startsWith("KMF R"))
                            {
                                viewFlipper.findViewById(R.id.llRest).setVisibility(View.VISIBLE);
                                ((TextView) viewFlipper.findViewById(R.id.tvRestBezeichnung)).setText(Rest);
                            } else if (planStart.startsWith("B") || planStart.startsWith("KMF B"))
                            {
                                viewFlipper.findViewById(R.id.llBio).setVisibility(View.VISIBLE);
                                ((TextView) viewFlipper.findViewById(R.id.tvBioBezeichnung)).setText(Bio);
                            } else if (planStart.startsWith("P") || planStart.startsWith("KMF P"))
                            {
                                viewFlipper.findViewById(R.id.llPapier).setVisibility(View.VISIBLE);
                                ((TextView) viewFlipper.findViewById(R.id.tvPapierBezeichnung)).setText(Papier);
                            } else if (planStart.startsWith("DSD"))
                            {
                                viewFlipper.findViewById(R.id.llGelb).setVisibility(View.VISIBLE);
                                ((TextView) viewFlipper.findViewById(R.id.tvGelbBezeichnung)).setText(LVP);
                            } else if (planStart.startsWith("S"))
                            {
                                viewFlipper.findViewById(R.id.llSchadstoff).setVisibility(View.VISIBLE);
                                ((TextView) viewFlipper.findViewById(R.id.tvSchadstoffBezeichnung)).setText(abfuhrplan);
                                viewFlipper.findViewById(R.id.tvSchadstoffBezeichnung).setSelected(true);
                            } else if (planStart.startsWith("WEIH"))
                            {
                                viewFlipper.findViewById(R.id.llWeihnachtsbaum).setVisibility(View.VISIBLE);
                                ((TextView) viewFlipper.findViewById(R.id.tvWeihnachtsbaumBezeichnung)).setText(WH);
                            }
                        }

                        termine.add(bezeichnung);
                    }
                }

                // Binds each day map to kalender_item; keys absent from a day's map leave their
                // TextView empty, which the adapter then hides.
                KalenderListViewAdapter adapter = new KalenderListViewAdapter(
                        context,
                        new ArrayList<>(items.values()),
                        R.layout.kalender_item,
                        new String[]{"Termin", "AbfuhrplanRest", "AbfuhrplanBio", "AbfuhrplanPapier", "AbfuhrplanGelb", "AbfuhrplanSonderabfall", "AbfuhrplanWeih"},
                        new int[]{R.id.text1, R.id.textRest, R.id.textBio, R.id.textPapier, R.id.textGelb, R.id.textSM, R.id.textWH});

                // Replaces the January 1 minimum set in initialize and limits scrolling to the end
                // of the last month that has a date.
                widget.setMinimumDate(minDay);
                widget.setMaximumDate(maxDay);
                // Red marks the days collected in termineList.
                widget.addDecorator(new EventDecorator(Color.RED, termineList));
                widget.addDecorator(new HighlightWeekendsDecorator());

                lvKalender.setAdapter(adapter);

                // The base class handling runs only after the UI has been updated.
                super.onPostExecute(result);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * SimpleAdapter that hides each bound TextView whose text is empty, so a day's row shows only
     * the waste types collected that day.
     */
    private class KalenderListViewAdapter extends SimpleAdapter
    {
        private int[] to;

        KalenderListViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);
            this.to = to;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = super.getView(position, convertView, parent);
            // Every mapped id is rechecked on each call. Recycled rows may keep the visibility of
            // an earlier day, so VISIBLE must be set again as well as GONE.
            for(int id : to)
            {
                TextView textView = v.findViewById(id);
                String text = (String) textView.getText();
                textView.setVisibility(text != null && !text.isEmpty() ? View.VISIBLE : View.GONE);
            }
            return v;
        }
    }

    private class OnClickListenerPrevious implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Animations are set right before each flip because both listeners share the flipper
            // and overwrite each other's animations.
            viewFlipper.setInAnimation(viewFlipper.getContext(), R.anim.slide_in_from_right);
            viewFlipper.setOutAnimation(viewFlipper.getContext(), R.anim.slide_out_to_left);
            viewFlipper.showPrevious();
        }
    }

    private class OnClickListenerNext implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Next flips, for example, page 0 to page 1 or page 1 to page 2, with the animation
            // pair opposite to OnClickListenerPrevious.
            viewFlipper.setInAnimation(viewFlipper.getContext(), R.anim.slide_in_from_left);
            viewFlipper.setOutAnimation(viewFlipper.getContext(), R.anim.slide_out_to_right);
            viewFlipper.showNext();
        }
    }
}
