package de.brinobex.odata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.brinobex.StubODataServer;
import de.brinobex.abfallkalenderapp.models.Abfuhrtermin;
import de.brinobex.common.MetadataHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ODataQueryTest {
    private static final String NAME = "AbfuhrtermineAbJahrInclAllgemeineTermineMitHausNrZus";
    private final AtomicReference<List<Abfuhrtermin>> result = new AtomicReference<>();
    private boolean done;

    private ODataQuery<Abfuhrtermin> query(String name) {
        ODataService service = new ODataService(MetadataHelper.getUrl(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication());
        return new ODataQuery<Abfuhrtermin>(service, Abfuhrtermin.class, name, null) {
            @Override
            protected void onPostExecute(List<Abfuhrtermin> termine) {
                result.set(termine);
                done = true;
            }
        };
    }

    private List<Abfuhrtermin> run(ODataQuery<Abfuhrtermin> query, String strasse) throws Exception {
        query.params(new ODataQuery.Param("strasse", strasse), new ODataQuery.Param("hausNr", "12", false),
                new ODataQuery.Param("hausNrZus", null), new ODataQuery.Param("abfuhrplaeneid", "0", false),
                new ODataQuery.Param("jahr", "2026", false));
        query.execute();
        StubODataServer.await(() -> done);
        return result.get();
    }

    @After
    public void stopServer() {
        StubODataServer.stop();
    }

    @Test
    public void queryMapsOrderedDatesAndExpandedPlans() throws Exception {
        StubODataServer.start();
        List<Abfuhrtermin> termine = run(query(NAME).orderby("Termin").expand("Abfuhrplan/AbfallartenObj"), "Hohemarkstraße");

        assertTrue(termine.size() > 100);
        for (int i = 1; i < termine.size(); i++) assertFalse(termine.get(i).Termin.before(termine.get(i - 1).Termin));
        // 2 January 2026 is the first Friday of the year, the Gelber Sack's day.
        assertEquals(1767312000000L, termine.get(0).Termin.getTime());
        assertEquals("DSD Gelber Sack", termine.get(0).Abfuhrplan.Bezeichnung);
        Abfuhrtermin schadstoff = termine.stream().filter(t -> t.Abfuhrplan.Bezeichnung.startsWith("Schadstoff")).findFirst().get();
        assertEquals("Parkplatz Rathausplatz", schadstoff.Abfuhrplan.Bezeichnung3);
        assertEquals(9 * 3600000L, schadstoff.Beginn.getTime() - schadstoff.Termin.getTime());
        assertNull(termine.get(0).Beginn);

        done = false;
        assertNull(run(query(NAME), "Hohemarkstraße").get(0).Abfuhrplan);
        done = false;
        assertTrue(run(query(NAME), "Unbekannter Weg").isEmpty());
    }

    @Test
    public void unreachableServiceOrHttpErrorGivesNull() throws Exception {
        assertNull(run(query(NAME), "Hohemarkstraße"));
        StubODataServer.start();
        done = false;
        result.set(List.of());
        assertNull(run(query("Unbekannt"), "Hohemarkstraße"));
    }

    @Test
    public void paramsAreQuotedAndEncoded() {
        ODataQuery<Abfuhrtermin> query = query(NAME);
        query.params(new ODataQuery.Param("strasse", "Am Bach's Eck"), new ODataQuery.Param("jahr", "2026", false)).orderby("Termin");
        assertEquals("http://localhost:18089/odata/" + NAME + "?strasse=%27Am%20Bach%27%27s%20Eck%27&jahr=2026&$orderby=Termin&$format=json", query.getUrl());
    }
}
