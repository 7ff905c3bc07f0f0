/*
 * Puts a dot on each day of a fixed set. The days are copied into a HashSet, so each lookup uses
 * CalendarDay's equals and hashCode, and later changes to the caller's collection have no effect.
 */
package de.brinobex.calendar.decorators;

import de.brinobex.calendar.CalendarDay;
import de.brinobex.calendar.DayViewDecorator;
import de.brinobex.calendar.DayViewFacade;

import java.util.Collection;
import java.util.HashSet;

/** Marks the given days with a dot in the given colour. */
public class EventDecorator implements DayViewDecorator {
    private final int color;
    private final HashSet<CalendarDay> dates;

    public EventDecorator(int color, Collection<CalendarDay> dates) {
        this.color = color;
        this.dates = new HashSet<>(dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // Replaces any dot an earlier decorator drew on the same cell.
        view.setDotColor(color);
    }
}
