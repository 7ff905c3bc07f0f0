package de.brinobex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NmeaGprmcGeoPointTest {

    @Test
    public void parsesSentencesOfEveryHemisphere() {
        NmeaGprmcGeoPoint north = new NmeaGprmcGeoPoint("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A");
        assertEquals(48.1173, north.getLatitude(), 1e-6);
        assertEquals(11.516666, north.getLongitude(), 1e-6);
        assertTrue(north.isValid());

        NmeaGprmcGeoPoint south = new NmeaGprmcGeoPoint("$GPRMC,123519,A,3352.000,S,15112.000,W,022.4,084.4,230394,003.1,W*6A");
        assertEquals(-33.866666, south.getLatitude(), 1e-6);
        assertEquals(-151.2, south.getLongitude(), 1e-6);
    }

    @Test
    public void voidStatusOrTooFewFieldsGiveZeroAndInvalid() {
        for (String sentence : new String[]{"$GPRMC,123519,V,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A", "$GPRMC,123519,A,4807.038,N,01131.000,E", null}) {
            NmeaGprmcGeoPoint point = new NmeaGprmcGeoPoint(sentence);
            assertEquals(0, point.getLatitude(), 0);
            assertEquals(0, point.getLongitude(), 0);
            assertFalse(point.isValid());
        }
    }

    @Test
    public void writtenPointReadsBack() {
        String sentence = new NmeaGprmcGeoPoint(-52.5f, 13.405f).getNmeaGprmc();
        assertTrue(sentence, sentence.contains(",A,5230.0000,S,01324.3000,E,"));
        NmeaGprmcGeoPoint read = new NmeaGprmcGeoPoint(sentence);
        assertEquals(-52.5, read.getLatitude(), 1e-5);
        assertEquals(13.405, read.getLongitude(), 1e-5);
        assertTrue(read.isValid());
    }

    @Test
    public void mercatorThereAndBackAndDistance() {
        NmeaGprmcGeoPoint point = new NmeaGprmcGeoPoint(50000000, 8000000);
        NmeaGprmcGeoPoint back = new NmeaGprmcGeoPoint((long) point.getMercatorX(), (long) point.getMercatorY());
        assertEquals(50, back.getLatitude(), 1e-4);
        assertEquals(8, back.getLongitude(), 1e-4);

        // one degree along a meridian: 6371000 m * pi / 180
        assertEquals(111194.93, new NmeaGprmcGeoPoint(10000000, 7000000).getDistanceTo(new NmeaGprmcGeoPoint(11000000, 7000000)), 0.01);
    }
}
