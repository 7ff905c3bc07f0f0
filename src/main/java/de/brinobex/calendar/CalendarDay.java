/*
 * Holds a date as year, month and day, with no time and no zone. All factories build it through
 * GregorianCalendar in the default zone and read the fields back, so the stored fields always form
 * a valid date. Ordering, equality and hashing all rest on one integer key, which keeps the type
 * usable as a HashSet key and as the calendar's unit.
 */
package de.brinobex.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * One day of the calendar. The month counts from 0 as in java.util.Calendar.
 */
public final class CalendarDay {
    private final int year;
    private final int month;
    private final int day;

    private CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static CalendarDay today() {
        return from(Calendar.getInstance());
    }

    /**
     * Reads the fields in the calendar's own time zone.
     */
    public static CalendarDay from(Calendar calendar) {
        return from(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Uses the default time zone, so an instant near midnight can give a different day on devices
     * in other zones.
     */
    public static CalendarDay from(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return from(calendar);
    }

    /** Out-of-range values roll over, e.g. month 12 is January of the next year. */
    public static CalendarDay from(int year, int month, int day) {
        Calendar calendar = new GregorianCalendar(year, month, day);
        // Reading the fields back normalises the input: (2024, 1, 30) gives 1 March 2024, and day
        // 0 gives the last day of the previous month.
        return new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /** A new Calendar at the start of this day. */
    public Calendar getCalendar() {
        return new GregorianCalendar(year, month, day);
    }

    public Date getDate() {
        return getCalendar().getTime();
    }

    public boolean isBefore(CalendarDay other) {
        return compareTo(other) < 0;
    }

    public boolean isAfter(CalendarDay other) {
        return compareTo(other) > 0;
    }

    private int compareTo(CalendarDay other) {
        // The key (year*12+month)*32+day grows strictly with the date because month < 12 and day <
        // 32; 5 March 2024 gives (2024*12+2)*32+5 = 777285.
        return Integer.compare((year * 12 + month) * 32 + day, (other.year * 12 + other.month) * 32 + other.day);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CalendarDay && compareTo((CalendarDay) o) == 0;
    }

    @Override
    public int hashCode() {
        // Same key as compareTo, so days that are equal also have equal hashes.
        return (year * 12 + month) * 32 + day;
    }

    @Override
    public String toString() {
        // Adds 1 to the month, so the text shows it counted from 1.
        return String.format(Locale.ROOT, "CalendarDay{%d-%d-%d}", year, month + 1, day);
    }
}
