/*
 * Builds its whole view in the constructor: a header row, a weekday row and 42 day cells in six
 * rows of seven. update() is the single redraw. Every setter, month change and selection calls it,
 * except setOnDateChangedListener, which changes no drawing. State is the shown month (always its
 * first day), the selected day and the optional minimum and maximum. Each visible day cell carries
 * its CalendarDay as tag, and the click handler reads it back. Decorators paint first and the
 * selection last.
 */
package de.brinobex.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A month calendar: a header with the month and buttons to the previous and next month, a row of
 * weekdays starting on Monday, and six weeks of day cells. Days before the minimum or after the
 * maximum are disabled, and the buttons stop at their months. Tapping an enabled day selects it
 * and tells the OnDateChangedListener.
 */
public class MaterialCalendarView extends LinearLayout {
    private static final int WEEKS = 6;
    private static final int SELECTED = Color.rgb(0x1E, 0x5A, 0x96);
    private static final int DISABLED = Color.rgb(0xB0, 0xB0, 0xB0);

    private final TextView title;
    private final Button previous;
    private final Button next;
    private final List<TextView> weekDays = new ArrayList<>();
    private final List<TextView> cells = new ArrayList<>();
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    /**
     * Always the first day of the shown month; showMonth and update compute from it.
     */
    private CalendarDay month = CalendarDay.from(CalendarDay.today().getYear(), CalendarDay.today().getMonth(), 1);
    private CalendarDay selected;
    private CalendarDay minimum;
    private CalendarDay maximum;
    private boolean showOtherDates = true;
    private int dateTextAppearance;
    private OnDateChangedListener listener;

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = addRow();
        previous = new Button(context);
        previous.setText("<");
        previous.setOnClickListener(v -> showMonth(-1));
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        next = new Button(context);
        next.setText(">");
        next.setOnClickListener(v -> showMonth(1));
        header.addView(previous);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next);

        LinearLayout weekDayRow = addRow();
        // The array is indexed by Calendar's weekday numbers, Sunday = 1 to Saturday = 7, with
        // index 0 unused.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            // (i + 1) % 7 + 1 maps column 0 to 2 (Monday), column 5 to 7 (Saturday) and column 6
            // to 1 (Sunday), matching the Monday-first cell columns.
            weekDays.add(addCell(weekDayRow, names[(i + 1) % 7 + 1]));
        }
        for (int week = 0; week < WEEKS; week++) {
            LinearLayout row = addRow();
            for (int i = 0; i < 7; i++) {
                TextView cell = addCell(row, "");
                // The tag holds the cell's CalendarDay from the last update; disabled cells are
                // ignored, so days of other months are never selected.
                cell.setOnClickListener(v -> {
                    if (v.isEnabled()) select((CalendarDay) v.getTag());
                });
                cells.add(cell);
            }
        }
        // Fills the current month before any setter has run.
        update();
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView addCell(LinearLayout row, String text) {
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, 8, 0, 8);
        cell.setText(text);
        // Width 0 with weight 1 makes the seven cells of a row share its width equally.
        row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return cell;
    }

    public void setShowOtherDates(boolean showOtherDates) {
        this.showOtherDates = showOtherDates;
        update();
    }

    /** Selects the day and shows its month. */
    public void setSelectedDate(Date date) {
        selected = CalendarDay.from(date);
        // Snaps to the first of the month so offset and navigation start from day 1.
        month = CalendarDay.from(selected.getYear(), selected.getMonth(), 1);
        update();
    }

    public void setHeaderTextAppearance(int resId) {
        title.setTextAppearance(resId);
    }

    public void setDateTextAppearance(int resId) {
        dateTextAppearance = resId;
        update();
    }

    public void setWeekDayTextAppearance(int resId) {
        for (TextView weekDay : weekDays) weekDay.setTextAppearance(resId);
    }

    public void setMinimumDate(Date date) {
        setMinimumDate(CalendarDay.from(date));
    }

    public void setMinimumDate(CalendarDay day) {
        minimum = day;
        update();
    }

    public void setMaximumDate(CalendarDay day) {
        maximum = day;
        update();
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        this.listener = listener;
    }

    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
        update();
    }

    public void invalidateDecorators() {
        update();
    }

    private boolean isInRange(CalendarDay day) {
        // Both bounds are inclusive; a null bound leaves that side open.
        return (minimum == null || !day.isBefore(minimum)) && (maximum == null || !day.isAfter(maximum));
    }

    /** Moves by the given number of months, unless the new month lies wholly outside the range. */
    private void showMonth(int months) {
        // Calendar normalisation carries across years: from December, +1 gives January of the next
        // year.
        CalendarDay first = CalendarDay.from(month.getYear(), month.getMonth() + months, 1);
        // Day 0 of the following month is the last day of first's month, e.g. first = 1 Feb 2024
        // gives 29 Feb 2024.
        CalendarDay last = CalendarDay.from(first.getYear(), first.getMonth() + 1, 0);
        // Refuses only when the whole target month lies outside the range; a month that overlaps
        // it partly is still shown.
        if ((minimum != null && last.isBefore(minimum)) || (maximum != null && first.isAfter(maximum))) return;
        month = first;
        update();
    }

    private void select(CalendarDay day) {
        selected = day;
        update();
        // The listener runs after the redraw, so the new selection is already visible.
        if (listener != null) listener.onDateChanged(this, day);
    }

    /** Fills the cells for the shown month and applies the decorators. */
    private void update() {
        title.setText(android.text.format.DateFormat.format("MMMM yyyy", month.getDate()));
        // With the minimum on the first of the shown month, the button disables; the previous
        // month would end before the minimum, which showMonth refuses too.
        previous.setEnabled(minimum == null || minimum.isBefore(month));
        // Compares with the last day of the shown month, found as day 0 of the next.
        next.setEnabled(maximum == null || maximum.isAfter(CalendarDay.from(month.getYear(), month.getMonth() + 1, 0)));

        // Monday of the week that holds the first of the month
        int offset = (month.getCalendar().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        for (int i = 0; i < cells.size(); i++) {
            // Cell i shows day 1 - offset + i; a first falling on Wednesday gives offset 2, so
            // cell 0 is day -1, the Monday two days before the first in the previous month, and
            // late cells roll into the next month.
            CalendarDay day = CalendarDay.from(month.getYear(), month.getMonth(), 1 - offset + i);
            TextView cell = cells.get(i);
            // The 42 cells span at most the neighbouring months, so comparing months alone tells
            // them apart, even across December and January.
            boolean inMonth = day.getMonth() == month.getMonth();
            // Text appearance, background, dot and colour are reset on each pass so that looks
            // from a previous month or selection do not carry over.
            if (dateTextAppearance != 0) cell.setTextAppearance(dateTextAppearance);
            cell.setBackground(null);
            cell.setCompoundDrawables(null, null, null, null);
            cell.setText(inMonth || showOtherDates ? Integer.toString(day.getDay()) : "");
            // Hidden cells get no tag; they are always disabled, so the click handler never reads
            // it.
            cell.setTag(inMonth || showOtherDates ? day : null);
            // Days of other months stay disabled even when shown.
            cell.setEnabled(inMonth && isInRange(day));
            cell.setTextColor(cell.isEnabled() ? Color.BLACK : DISABLED);
            // Hidden cells are skipped, so they get no decoration or selection.
            if (cell.getTag() == null) continue;

            DayViewFacade facade = new DayViewFacade(cell);
            // Decorators run in insertion order, so a later background or dot replaces an earlier
            // one on the same day.
            for (DayViewDecorator decorator : decorators) {
                if (decorator.shouldDecorate(day)) decorator.decorate(facade);
            }
            // Applied after the decorators so the selection background wins; a decorator's dot
            // stays because it is a compound drawable.
            if (day.equals(selected)) {
                facade.setBackgroundColor(SELECTED);
                cell.setTextColor(Color.WHITE);
            }
        }
    }
}
