package de.brinobex.abfallkalenderapp.models;

/**
 * The plan a collection date belongs to, e.g. "Restmüll 14-täglich"; its prefix tells the kind of
 * waste. Bezeichnung3 holds the place of a Schadstoffmobil stop.
 */
public class Abfuhrplan {
    public String Bezeichnung;
    public String Bezeichnung3;
}
