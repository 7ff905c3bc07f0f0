package de.brinobex.abfallkalenderapp.models;

import java.util.Date;

/**
 * One collection date of the OData service. Beginn and Ende are set only for stops with a time,
 * such as the Schadstoffmobil; the service writes them as wall-clock time in UTC.
 */
public class Abfuhrtermin {
    public Date Termin;
    public Date Beginn;
    public Date Ende;
    public Abfuhrplan Abfuhrplan;
}
