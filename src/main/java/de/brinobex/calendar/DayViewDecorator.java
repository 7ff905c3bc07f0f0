package de.brinobex.calendar;

/**
 * Changes the look of the days it accepts. Decorators run in the order they were added.
 */
public interface DayViewDecorator {
    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
