package de.brinobex.calendar;

public interface OnDateChangedListener {
    /** Called when the user taps an enabled day, with that day. */
    void onDateChanged(MaterialCalendarView widget, CalendarDay date);
}
