/*
 * Holds one geographic position as integer millionths of a degree and converts it between decimal
 * degrees, an NMEA GPRMC sentence, spherical Mercator coordinates and a display string.
 * Constructors that take numbers build the sentence at once from the stored coordinates. The
 * string constructor parses latitude and longitude out of the given sentence and keeps the
 * sentence as it is. isValid re-parses the stored sentence, and getDistanceTo gives the
 * great-circle distance between two points.
 */
package de.brinobex.location;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class NmeaGprmcGeoPoint {
    /**
     * Degrees scaled by multiplikator, so 52.5° is stored as 52500000. The getters divide back.
     */
    private int latitudeE6;
    private int longitudeE6;
    private String nmeaGprmc;
    private static final int multiplikator = 1000000;
    /**
     * Sphere radius for the Mercator and distance formulas, whose results come out in the same
     * unit.
     */
    private static final double erdRadius = 6371000;

    public NmeaGprmcGeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
        this.nmeaGprmc = calculateNmeaGprmc();
    }

    public NmeaGprmcGeoPoint(float latitude, float longitude) {
        // Multiplies in float precision and truncates toward zero, so digits beyond about seven
        // significant places are lost.
        this((int) (latitude * multiplikator), (int) (longitude * multiplikator));
    }

    public NmeaGprmcGeoPoint(Location location) {
        this((float) location.getLatitude(), (float) location.getLongitude());
    }

    public NmeaGprmcGeoPoint(String nmeaGprmc) {
        this.latitudeE6 = getLatitudeE6(nmeaGprmc);
        this.longitudeE6 = getLongitudeE6(nmeaGprmc);
        this.nmeaGprmc = nmeaGprmc;
    }

    /**
     * Takes long arguments. When called with two int values, Java picks the E6 constructor
     * instead, so Mercator callers must pass longs.
     */
    public NmeaGprmcGeoPoint(long mercatorX, long mercatorY) {
        this.latitudeE6 = getLatitudeE6(mercatorY);
        this.longitudeE6 = getLongitudeE6(mercatorX);
        this.nmeaGprmc = calculateNmeaGprmc();
    }

    private static int getLatitudeE6(long mercatorY) {
        if (mercatorY == 0) {
            return 0;
        }
        // Inverse spherical Mercator: lat = 2·(atan(e^(y/R)) − π/4), converted to degrees and then
        // scaled.
        double latRad = 2 * (Math.atan(Math.exp(mercatorY / erdRadius)) - Math.PI / 4);
        return (int) (ToDegrees(latRad) * multiplikator);
    }

    private static int getLongitudeE6(long mercatorX) {
        if (mercatorX == 0) {
            return 0;
        }
        double lonRad = mercatorX / erdRadius;
        return (int) (ToDegrees(lonRad) * multiplikator);
    }

    private static int getLatitudeE6(String nmeaGprmc) {
        // latitude field is ddmm.mmmm, hemisphere N/S
        if (nmeaGprmc != null && nmeaGprmc.startsWith("$GPRMC")) {
            String[] tokens = nmeaGprmc.split(",");
            if (tokens.length >= 12 && tokens[2].equals("A")) {
                if (tokens[3].length() >= 6) {
                   // Degrees come from the first two characters and minutes from the rest, and
                   // minutes / 0.6 * 10000 equals minutes / 60 * 1e6. "5230.0000" with N gives
                   // 52000000 + 500000 = 52500000, and any hemisphere other than N negates the
                   // result. A non-numeric field throws NumberFormatException.
                   return (int)((Double.valueOf(tokens[3].substring(0, 2)) * multiplikator + Double.valueOf(tokens[3].substring(2, tokens[3].length())) / 0.6 * 10000) * (tokens[4].equals("N") ? 1 : -1));
                }
            }
        }
        return 0;
    }

    private static int getLongitudeE6(String nmeaGprmc) {
        // longitude field is dddmm.mmmm, hemisphere E/W
        if (nmeaGprmc != null && nmeaGprmc.startsWith("$GPRMC")) {
            String[] tokens = nmeaGprmc.split(",");
            if (tokens.length >= 12 && tokens[2].equals("A")) {
                if (tokens[5].length() >= 7) {
                   // Works as for latitude but with three degree digits: "01324.0000" with W gives
                   // -(13000000 + 400000) = -13400000.
                   return (int)((Double.valueOf(tokens[5].substring(0, 3)) * multiplikator + Double.valueOf(tokens[5].substring(3, tokens[5].length())) / 0.6 * 10000) * (tokens[6].equals("E") ? 1 : -1));
                }
            }

        }
        return 0;
    }

    /**
     * The time and date come from the clock at construction, not from any fix. Speed and course
     * are written as 0.0 and the variation as 0.4 E. The sentence splits into 13 comma tokens with
     * status A, which passes the length and status checks in isValid and the parsers.
     */
    private String calculateNmeaGprmc() {
        double lat = getLatitude();
        double lng = getLongitude();
        // Degrees and minutes are both taken as absolute values, with the sign carried by N/S and
        // E/W. For example, a latitude of -52.5 is written as "5230.0000,S". Locale.US keeps the
        // decimal point a dot. Time and date are written in UTC, as the sentence requires.
        return String.format(Locale.US, "$GPRMC,%1$tH%1$tM%1$tS,A,%2$02d%3$07.4f,%4$s,%5$03d%6$07.4f,%7$s,0.0,0.0,%1$td%1$tm%1$ty,0.4,E,A*", Calendar.getInstance(TimeZone.getTimeZone("UTC")), Math.abs((int) lat), Math.abs(lat - (int) lat) * 60, lat >= 0 ? "N" : "S", Math.abs((int) lng), Math.abs(lng - (int) lng) * 60, lng >= 0 ? "E" : "W");
    }

    public String getCoordinateString() {
        double lat = getLatitude();
        double lng = getLongitude();
        // %8f prints six decimals with a minimum width of 8, so 52.5 and -13.4 read "52.500000°N,
        // 13.400000°W".
        return String.format(Locale.US, "%1$8f°%2$s, %3$8f°%4$s", Math.abs(lat), lat >= 0 ? "N" : "S", Math.abs(lng), lng >= 0 ? "E" : "W");
    }
    public double getLongitude()
    {
        return (double)longitudeE6 / multiplikator;
    }
    public double getLatitude()
    {
        return (double)latitudeE6 / multiplikator;
    }
    public LatLng getLatLng()
    {
        return new LatLng(getLatitude(), getLongitude());
    }
    public int getMercatorX() {
        double lonRad = ToRadians(getLongitude());
        // The result is truncated to int: a longitude of 1° gives 6371000·π/180 ≈ 111194.
        return lonRad == 0 ? 0 : (int) (erdRadius * lonRad);
    }

    public int getMercatorY() {
        double latRad = ToRadians(getLatitude());
        // Forward spherical Mercator, y = R·ln(tan(π/4 + lat/2)), the inverse of
        // getLatitudeE6(long).
        return latRad == 0 ? 0 : (int) (erdRadius * Math.log(Math.tan(Math.PI / 4 + latRad / 2)));
    }

    public boolean isValid() {
        if (nmeaGprmc != null && nmeaGprmc.startsWith("$GPRMC")) {
            String[] tokens = nmeaGprmc.split(",");
            // A position at exactly 0,0 parses to zero on both axes, so it never counts as valid.
            // A status other than A fails as well.
            return tokens.length >= 12 && tokens[2].equals("A") && (getLatitudeE6(nmeaGprmc) != 0 || getLongitudeE6(nmeaGprmc) != 0);
        }
        return false;
    }

    /**
     * Haversine distance on a sphere of radius erdRadius. Two points one degree of latitude apart
     * on the same meridian come out near 111195.
     */
    public double getDistanceTo(NmeaGprmcGeoPoint other) {
        double lat1 = getLatitude();
        double lon1 = getLongitude();
        double lat2 = other.getLatitude();
        double lon2 = other.getLongitude();

        double dLat = Math.sin(ToRadians(lat2 - lat1) / 2);
        double dLon = Math.sin(ToRadians(lon2 - lon1) / 2);

        // haversine formula
        double a = dLat * dLat + Math.cos(ToRadians(lat1)) * Math.cos(ToRadians(lat2)) * dLon * dLon;
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return erdRadius * c;
    }

    private static double ToDegrees(double Radians) {
        return Radians * 180.0 / Math.PI;
    }

    private static double ToRadians(double Degrees) {
        return Degrees * Math.PI / 180.0;
    }

    /**
     * For a point parsed from a string, this is the input returned unchanged, even when isValid is
     * false.
     */
    public String getNmeaGprmc() {
        return nmeaGprmc;
    }
}
