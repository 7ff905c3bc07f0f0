package de.brinobex.abfallkalenderapp.data;

/**
 * One daily reminder of a Standort. A new one is off and reminds on the previous day at 18:00.
 */
public class Benachrichtigung {
    /** 1 when the reminder is on. */
    public int Aktiv = 0;
    /** 1 for the previous day, 0 for the collection day itself. */
    public int Vortag = 1;
    public int Stunde = 18;
    public int Minute = 0;
}
