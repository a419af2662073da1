/*
 * Checks TripDestinationCatalog under Robolectric: its destination names, lookup by name,
 * suggestions for a trip label, and the default route's stops and waits.
 */
package com.seltalia.pondy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripDestinationCatalogTest {
    @Test
    public void namesFindSuggestionsAndDefaultRoute() {
        String[] names = TripDestinationCatalog.names();
        assertEquals(26, names.length);
        assertEquals("Secunderabad", names[0]);
        // Lookup ignores surrounding spaces and case, and returns null for a name it lacks or for
        // null.
        assertEquals("Kochi", TripDestinationCatalog.find(" KOCHI ").name);
        assertNull(TripDestinationCatalog.find("Kerala"));
        assertNull(TripDestinationCatalog.find(null));

        assertEquals("Fort Aguada", TripDestinationCatalog.suggestions("Goa · Panaji")[0].name);
        assertEquals("Fort Kochi", TripDestinationCatalog.suggestions("Kerala · Kochi")[0].name);
        // A label with no suggestions, or null, gives an empty array rather than null.
        assertEquals(0, TripDestinationCatalog.suggestions("Hyderabad").length);
        assertEquals(0, TripDestinationCatalog.suggestions(null).length);

        JSONArray route = TripDestinationCatalog.pondyDefaults();
        int waits = 0;
        // optInt counts a stop with no waitMinutes as 0; the four stops must add up to 900
        // minutes.
        for (int i = 0; i < route.length(); i++) waits += route.optJSONObject(i).optInt("waitMinutes");
        assertEquals(4, route.length());
        assertEquals("Pondicherry", route.optJSONObject(3).optString("name"));
        assertEquals(900, waits);
    }
}
