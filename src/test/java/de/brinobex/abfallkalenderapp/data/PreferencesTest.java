/*
 * Tests that Preferences keep Standorte and their reminders across instances, that removing a
 * Standort keeps the current index valid, and how a notification topic is built. Each Preferences
 * is a fresh instance over the application's stored settings, so write on one and a new
 * construction form a round trip. The helpers build Standorte with one default reminder and lists
 * of a given size without writing them.
 */
package de.brinobex.abfallkalenderapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * HausNrKomplett is set to number plus suffix, so a null suffix gives for example "1null".
     */
    private static Standort standort(String strasse, String hausNr, String zusatz) {
        Standort standort = new Standort();
        standort.Strasse = strasse;
        standort.HausNr = hausNr;
        standort.HausNrZusatz = zusatz;
        standort.HausNrKomplett = hausNr + zusatz;
        standort.Benachrichtigungen = new Benachrichtigung[]{new Benachrichtigung()};
        return standort;
    }

    /**
     * The loaded list is cleared first, so the count and the current index depend only on the
     * arguments; nothing is written until write is called.
     */
    private static Preferences saved(int count, int aktuell) {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        preferences.Standorte.clear();
        for (int i = 0; i < count; i++) preferences.Standorte.add(standort("Straße " + i, "1", ""));
        preferences.AktuellerStandort = aktuell;
        return preferences;
    }

    @Test
    public void standorteAndRemindersSurviveANewPreferences() {
        Preferences preferences = saved(1, 0);
        preferences.Standorte.get(0).Benachrichtigungen[0].Minute = 45;
        preferences.write();

        // A second instance reads only what write stored, so the assertions show what survives a
        // restart.
        Preferences read = new Preferences(RuntimeEnvironment.getApplication());
        assertEquals("Straße 0", read.Standorte.get(0).Strasse);
        Benachrichtigung benachrichtigung = read.Standorte.get(0).Benachrichtigungen[0];
        // The untouched defaults (inactive, previous day, 18 o'clock) must survive along with the
        // changed minute.
        assertEquals(0, benachrichtigung.Aktiv);
        assertEquals(1, benachrichtigung.Vortag);
        assertEquals(18, benachrichtigung.Stunde);
        assertEquals(45, benachrichtigung.Minute);
    }

    @Test
    public void removeStandortKeepsTheCurrentOneOnAnExistingStandort() {
        Preferences preferences = saved(3, 2);
        // With Straße 0, 1, 2 and current 2, removing index 0 shifts the current index to 1, which
        // still points at Straße 2.
        preferences.removeStandort(0);
        assertEquals(2, preferences.Standorte.size());
        assertEquals("Straße 2", preferences.Standorte.get(preferences.AktuellerStandort).Strasse);

        // Removing index 1, the current Standort, leaves only Straße 1, so the current index falls
        // back to 0.
        preferences.removeStandort(1);
        assertEquals(0, preferences.AktuellerStandort);
        // An index past the end is ignored without an exception and the list keeps its one entry.
        preferences.removeStandort(5);
        assertEquals(1, preferences.Standorte.size());
        preferences.removeStandort(0);
        assertTrue(preferences.Standorte.isEmpty());
        // An empty list still leaves the current index at 0 rather than below it.
        assertEquals(0, preferences.AktuellerStandort);
    }

    @Test
    public void topicsHoldOnlyTopicCharactersAndTellAddressesApart() {
        String topic = standort("Frankfurter Landstraße", "12", "a b").getNotificationTopic();
        // The ß is percent-encoded from its UTF-8 bytes, and the space inside the suffix becomes
        // %20 like the one in the street.
        assertEquals("Frankfurter%20Landstra%C3%9Fe~12~a%20b", topic);
        // A null suffix and a '*' in the street must still give only letters, digits and the
        // characters - _ . ~ %.
        assertTrue(standort("Weg*", "1", null).getNotificationTopic().matches("[a-zA-Z0-9-_.~%]+"));
        // Street A with 1 and 2 and street A with 12 and nothing have the same HausNrKomplett
        // "12", but the tilde separators keep the topics apart.
        assertNotEquals(standort("A", "1", "2").getNotificationTopic(), standort("A", "12", "").getNotificationTopic());
    }
}
