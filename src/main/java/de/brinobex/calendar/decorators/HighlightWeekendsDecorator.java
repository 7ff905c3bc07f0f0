/*
 * Picks Saturdays and Sundays from each day's own Calendar and needs no state. In
 * MaterialCalendarView the selection is painted after it, so a selected weekend shows the
 * selection colour instead.
 */
package de.brinobex.calendar.decorators;

import android.graphics.Color;

import de.brinobex.calendar.CalendarDay;
import de.brinobex.calendar.DayViewDecorator;
import de.brinobex.calendar.DayViewFacade;

import java.util.Calendar;

/** Gives Saturdays and Sundays a light background. */
public class HighlightWeekendsDecorator implements DayViewDecorator {
    private static final int HIGHLIGHT = Color.rgb(0xE3, 0xEC, 0xF5);

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // getCalendar builds a new GregorianCalendar on each call, so every cell draw creates one.
        int weekDay = day.getCalendar().get(Calendar.DAY_OF_WEEK);
        return weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundColor(HIGHLIGHT);
    }
}
