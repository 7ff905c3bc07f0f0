/*
 * Tests the calendar widget by walking its views: the first text views are the header's previous
 * button, title and next button, followed by weekday labels and day cells tagged with a
 * CalendarDay. Months in CalendarDay.from start at 0, so month 4 is May. The tests check that
 * paging stops at the minimum and maximum date, that only enabled days reach the date listener,
 * that hidden other-month days are absent, and that each decorator marks exactly its days.
 */
package de.brinobex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brinobex.calendar.decorators.EventDecorator;
import de.brinobex.calendar.decorators.HighlightWeekendsDecorator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaterialCalendarViewTest {
    /**
     * JUnit creates a new test instance for each test, so every test starts with a fresh widget.
     */
    private final MaterialCalendarView widget = new MaterialCalendarView(RuntimeEnvironment.getApplication(), null);

    private List<TextView> texts(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** The header's previous and next buttons, its title, then the weekdays and day cells. */
    private List<TextView> views() {
        return texts(widget, new ArrayList<>());
    }

    private TextView cell(CalendarDay day) {
        // Returns the first view whose tag equals the day, or null when that day is not on the
        // shown page.
        for (TextView view : views()) if (day.equals(view.getTag())) return view;
        return null;
    }

    @Test
    public void monthNavigationStopsAtMinimumAndMaximum() {
        // Selecting 20 May shows May; the limits are 15 April and 10 June.
        widget.setSelectedDate(CalendarDay.from(2026, 4, 20).getDate());
        widget.setMinimumDate(CalendarDay.from(2026, 3, 15));
        widget.setMaximumDate(CalendarDay.from(2026, 5, 10));
        // Index 0 is the previous button and index 2 the next button, with the title between them.
        View previous = views().get(0);
        View next = views().get(2);

        previous.performClick();
        // The first click goes to April; the second finds April to be the minimum month and does
        // not page further.
        previous.performClick();
        assertNotNull(cell(CalendarDay.from(2026, 3, 15)));
        assertFalse(previous.isEnabled());
        // 14 April is still shown in April but lies before the minimum, so its cell is disabled.
        assertFalse(cell(CalendarDay.from(2026, 3, 14)).isEnabled());
        next.performClick();
        next.performClick();
        // From April the clicks go to May and June; the third is stopped at the maximum month.
        next.performClick();
        assertNotNull(cell(CalendarDay.from(2026, 5, 10)));
        assertFalse(next.isEnabled());
        // 11 June lies after the maximum, so its cell is disabled.
        assertFalse(cell(CalendarDay.from(2026, 5, 11)).isEnabled());
    }

    @Test
    public void tapOnEnabledDayCallsListenerAndDisabledDoesNot() {
        widget.setSelectedDate(CalendarDay.from(2026, 4, 20).getDate());
        widget.setMinimumDate(CalendarDay.from(2026, 4, 10));
        List<CalendarDay> changed = new ArrayList<>();
        widget.setOnDateChangedListener((view, date) -> changed.add(date));

        cell(CalendarDay.from(2026, 4, 9)).performClick();
        // 9 May lies before the minimum of 10 May, so its tap is ignored; only the tap on 12 May
        // reaches the listener.
        cell(CalendarDay.from(2026, 4, 12)).performClick();
        assertEquals(List.of(CalendarDay.from(2026, 4, 12)), changed);

        widget.setShowOtherDates(false);
        // May 2026 begins on a Friday, so 30 April fills its first week; once other months' dates
        // are hidden it has no cell.
        assertNull(cell(CalendarDay.from(2026, 3, 30)));
    }

    @Test
    public void decoratorsReachExactlyTheirDays() {
        widget.setSelectedDate(CalendarDay.from(2026, 4, 1).getDate());
        // Two event days, 6 and 9 May, get a red mark, and weekends are highlighted.
        widget.addDecorator(new EventDecorator(Color.RED, List.of(CalendarDay.from(2026, 4, 6), CalendarDay.from(2026, 4, 9))));
        widget.addDecorator(new HighlightWeekendsDecorator());

        int marked = 0;
        int highlighted = 0;
        for (TextView view : views()) {
            if (!(view.getTag() instanceof CalendarDay)) continue;
            CalendarDay day = (CalendarDay) view.getTag();
            // The event mark is drawn as the bottom compound drawable.
            if (view.getCompoundDrawables()[3] != null) {
                marked++;
                assertTrue(day.equals(CalendarDay.from(2026, 4, 6)) || day.equals(CalendarDay.from(2026, 4, 9)));
            }
            // The selected 1 May is left out, since it also carries a colour background while not
            // being a weekend day.
            if (view.getBackground() instanceof ColorDrawable && !day.equals(CalendarDay.from(2026, 4, 1))) {
                highlighted++;
                // Saturday is 7 and Sunday 1, so DAY_OF_WEEK modulo 7 gives 0 or 1 exactly for
                // weekend days.
                assertTrue(day.getCalendar().get(java.util.Calendar.DAY_OF_WEEK) % 7 < 2);
            }
        }
        // Exactly the two event days carry a mark and no others.
        assertEquals(2, marked);
        // May 2026 shown in six weeks from Monday 27 April: twelve weekend days
        assertEquals(12, highlighted);
    }
}
