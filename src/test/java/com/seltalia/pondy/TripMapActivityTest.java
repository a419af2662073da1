/*
 * Opens TripMapActivity with intent extras and inspects its root view by position: child 0 is the
 * title, child 2 the directions button and child 3 the WebView. The first test checks that the
 * page carries the stops and locations extras Base64-encoded, plus the start point when one is
 * given. The others click directions and check the started intent's URI: origin, destination and
 * at most eight waypoints for a maps app, and an OpenStreetMap link when only a browser handles
 * it.
 */
package com.seltalia.pondy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class TripMapActivityTest {
    @Test
    public void pageCarriesStopsAndLocations() {
        String stops = stops(3).toString();
        ViewGroup root = root(open(new Intent().putExtra("tripTitle", "Goa").putExtra("routeStopsJson", stops)
                .putExtra("locationsJson", "{\"u1\":{\"lat\":1,\"lng\":2}}").putExtra("startLat", 11.5).putExtra("startLon", 79.5)));
        assertEquals("Goa · Route map", ((TextView) root.getChildAt(0)).getText().toString());
        String page = shadowOf((WebView) root.getChildAt(3)).getLastLoadDataWithBaseURL().data;
        // The page must contain the Base64 of the exact JSON string passed in.
        assertTrue(page.contains(base64(stops)));
        assertTrue(page.contains(base64("{\"u1\":{\"lat\":1,\"lng\":2}}")));
        // The start location appears in the page as a stop literal with these coordinates.
        assertTrue(page.contains("{name:'Your current location',lat:11.5,lon:79.5}"));
    }

    @Test
    public void directionsHaveOriginDestinationAndAtMostEightWaypoints() {
        // Stop i is at (i, 100 + i); of 12 stops, stop 0 is the origin, stop 11 the destination,
        // and stops 1 to 8 the waypoints, so stops 9 and 10 are left out.
        Activity map = open(new Intent().putExtra("routeStopsJson", stops(12).toString()));
        root(map).getChildAt(2).performClick();
        Uri uri = shadowOf(map).getNextStartedActivity().getData();
        assertEquals("0.0,100.0", uri.getQueryParameter("origin"));
        assertEquals("11.0,111.0", uri.getQueryParameter("destination"));
        assertEquals("1.0,101.0|2.0,102.0|3.0,103.0|4.0,104.0|5.0,105.0|6.0,106.0|7.0,107.0|8.0,108.0", uri.getQueryParameter("waypoints"));

        // With a start location, it becomes the origin and stop 0 the only waypoint.
        Activity fromHere = open(new Intent().putExtra("routeStopsJson", stops(2).toString()).putExtra("startLat", 11.5).putExtra("startLon", 79.5));
        root(fromHere).getChildAt(2).performClick();
        uri = shadowOf(fromHere).getNextStartedActivity().getData();
        assertEquals("11.5,79.5", uri.getQueryParameter("origin"));
        assertEquals("0.0,100.0", uri.getQueryParameter("waypoints"));

        Activity single = open(new Intent().putExtra("routeStopsJson", stops(1).toString()));
        root(single).getChildAt(2).performClick();
        // A single stop and no start location give no route, so nothing is started.
        assertNull(shadowOf(single).getNextStartedActivity());
    }

    @Test
    public void withoutAMapsAppDirectionsFallBackToOpenStreetMap() {
        // With activity checking on, an intent no activity resolves fails instead of being
        // recorded, so only the browser registered below can take the directions.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Open");
        packages.addActivityIfNotPresent(browser);
        IntentFilter osm = new IntentFilter(Intent.ACTION_VIEW);
        osm.addCategory(Intent.CATEGORY_DEFAULT);
        osm.addDataScheme("https");
        osm.addDataAuthority("www.openstreetmap.org", null);
        packages.addIntentFilterForActivity(browser, osm);

        Activity map = open(new Intent().putExtra("routeStopsJson", stops(2).toString()));
        ((Button) root(map).getChildAt(2)).performClick();
        // Comma and semicolon are percent-encoded as %2C and %3B in the route of lat,lon pairs.
        assertEquals("https://www.openstreetmap.org/directions?engine=fossgis_osrm_car&route=0.0%2C100.0%3B1.0%2C101.0",
                shadowOf(map).getNextStartedActivity().getDataString());
    }

    private static Activity open(Intent extras) {
        // buildActivity needs the component set on the intent it is given.
        return Robolectric.buildActivity(TripMapActivity.class, extras.setClass(RuntimeEnvironment.getApplication(), TripMapActivity.class)).setup().get();
    }

    private static ViewGroup root(Activity activity) {
        // The first child of android.R.id.content is the root view the activity set.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static JSONArray stops(int count) {
        JSONArray stops = new JSONArray();
        for (int i = 0; i < count; i++) {
            try {
                stops.put(new JSONObject().put("name", "Stop " + i).put("lat", (double) i).put("lon", 100.0 + i));
            } catch (Exception e) {
                // put throws the checked JSONException; wrapping it lets stops() be used inside
                // expressions.
                throw new AssertionError(e);
            }
        }
        return stops;
    }

    private static String base64(String json) {
        // NO_WRAP matches an encoding with no line breaks, as the page's text must contain it.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
