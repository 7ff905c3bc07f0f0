package de.brinobex.common;

import java.util.Date;
import java.util.TimeZone;

public class TimeZoneHelper {

    /**
     * Moves the date back by the default time zone's offset at that instant, so that a time the
     * service wrote as wall-clock time in UTC shows that same wall-clock time when formatted in
     * the default zone. In Berlin in winter, 09:00 UTC becomes 08:00 UTC, shown as 09:00.
     */
    public static Date convertToUTC(Date date) {
        return new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
    }
}
