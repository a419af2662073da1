/*
 * Checks TripRepository under Robolectric: each test builds a repository on the test application's
 * context, drives it through its public setters and adders, then asserts what the getters and
 * returned JSON arrays hold. Some tests construct a second TripRepository on the same context,
 * which shows that state written by the first instance is read back by a new one. One test writes
 * shared preferences by hand before constructing a repository, so that write must come before the
 * constructor.
 */
package com.seltalia.pondy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance of the class for each test method, so every test starts from a
     * freshly constructed repository.
     */
    private final TripRepository repository = new TripRepository(context);

    @Test
    public void tripsAreKeptByCodeAcrossRestarts() {
        // The padded, lowercase code is kept as GOA1, and b2 as B2, as the code list below shows.
        repository.createTrip(" goa1 ", "Goa week");
        repository.createTrip("b2", "");
        assertEquals("My trip", repository.getTripTitle());
        // Selecting by code ignores case: Goa1 selects the trip stored as GOA1 and brings back its
        // title.
        repository.setTripCode("Goa1");
        assertEquals("GOA1", repository.getTripCode());
        assertEquals("Goa week", repository.getTripTitle());
        // PONDY6 is already present before either create, and the two new codes follow it in
        // creation order.
        assertEquals("[\"PONDY6\",\"GOA1\",\"B2\"]", repository.getTripCodes().toString());
        assertEquals("Goa week", repository.getTripLabel("goa1"));
        // A code with no trip is returned as its own label.
        assertEquals("ZZ9", repository.getTripLabel("ZZ9"));

        // A second instance on the same context reads back the trip that the first one selected.
        TripRepository restarted = new TripRepository(context);
        assertEquals("GOA1", restarted.getTripCode());
        assertEquals("Goa week", restarted.getTripTitle());
    }

    @Test
    public void legacyStateIsFoldedIn() {
        // commit() writes synchronously, so the data is in place before the constructor below
        // reads it.
        context.getSharedPreferences("govinda_trip", Context.MODE_PRIVATE).edit()
                .clear().putString("state", "{\"tripCode\":\"old7\",\"tripTitle\":\"Old trip\",\"budget\":100}").commit();
        TripRepository upgraded = new TripRepository(context);
        assertEquals("OLD7", upgraded.getTripCode());
        assertEquals("Old trip", upgraded.getTripTitle());
        assertEquals(100, upgraded.getBudget());
        // The seeded JSON names no members, yet six come back, so fields missing from it are
        // filled in.
        assertEquals(6, upgraded.getMembers().length());
    }

    @Test
    public void membersAreAddedRenamedAndSelected() {
        JSONObject asha = repository.addMember(" Asha ");
        // A blank name is replaced by a Friend label rather than stored empty.
        assertEquals("Friend 8", repository.addMember(" ").optString("name"));
        // Renaming to blank restores the default name, Friend 1, for the first member.
        repository.setMemberName(0, " ");
        assertEquals("Friend 1", repository.getMembers().optJSONObject(0).optString("name"));
        repository.setCurrentMemberId(asha.optString("id"));
        assertEquals("Asha", repository.getCurrentMemberName());
        // An unknown id is not kept; the current member reads back as friend_1.
        repository.setCurrentMemberId("nobody");
        assertEquals("friend_1", repository.getCurrentMemberId());
    }

    @Test
    public void budgetAndExpenses() {
        // A negative budget reads back as 0.
        repository.setBudget(-5);
        assertEquals(0, repository.getBudget());
        repository.setBudget(42000);
        assertEquals(42000, repository.getBudget());
        // Each bad argument falls back: blank title to Trip expense, null category to Other, -10
        // to 0 and null payer to Kiran.
        repository.addExpense(" ", null, -10, null);
        JSONObject expense = repository.getExpenses().optJSONObject(0);
        assertEquals("Trip expense", expense.optString("title"));
        assertEquals("Other", expense.optString("category"));
        assertEquals(0, expense.optInt("amount"));
        assertEquals("Kiran", expense.optString("payer"));
    }

    @Test
    public void daysAreUpdatedByPosition() {
        repository.updateDay(1, " Tirumala ", " Walk up ");
        // Position 8 is one past the eight days, so this call changes nothing and the count stays
        // 8.
        repository.updateDay(8, "Out of range", "");
        JSONArray days = repository.getDays();
        assertEquals(8, days.length());
        // Positions count from 0 while ids count from 1, so position 1 is day_2.
        assertEquals("day_2", days.optJSONObject(1).optString("id"));
        assertEquals("Tirumala", days.optJSONObject(1).optString("title"));
        assertEquals("Walk up", days.optJSONObject(1).optString("details"));
    }

    @Test
    public void placesAndSuggestedPlaces() {
        // A blank name gives New place, and the map query adds Pondicherry after the name.
        String id = repository.addPlace(" ", null).optString("id");
        JSONObject place = last(repository.getPlaces());
        assertEquals("New place Pondicherry", place.optString("mapQuery"));
        repository.updatePlace(id, "Rock Beach", " ", "Sunrise");
        repository.setPlaceVisited(id, true);
        repository.setPlacePhotoId(id, "photo9");
        place = last(repository.getPlaces());
        assertEquals("Rock Beach Pondicherry", place.optString("mapQuery"));
        assertTrue(place.optBoolean("visited"));
        assertEquals("photo9", place.optString("photoId"));

        // false means no place was added for auroville; Fort Aguada returns true and is appended
        // at the end with its coordinates.
        assertFalse(repository.addSuggestedPlace("auroville", "Pondicherry", "", 12.0, 79.8));
        assertTrue(repository.addSuggestedPlace("Fort Aguada", "Goa", "Fort", 15.49, 73.77));
        assertEquals(25, repository.getPlaces().length());
        assertEquals(15.49, last(repository.getPlaces()).optDouble("latitude"), 0);
    }

    @Test
    public void routeStops() {
        // A new trip has no stops, so the label is the prompt text.
        repository.createTrip("ROUTE", "Route");
        assertEquals("Add places to plan this route", repository.getRouteLabel());
        repository.addRouteStop("A", 1, 2);
        repository.addRouteStop(" B ", 3, 4);
        repository.addRouteStop("C", 5, 6);
        JSONArray stops = repository.getRouteStops();
        String a = stops.optJSONObject(0).optString("id"), c = stops.optJSONObject(2).optString("id");
        // C is already last, so moving it one place later leaves the order A, B, C.
        repository.moveRouteStop(c, 1);
        assertEquals("A · B · C", repository.getRouteLabel());
        // -1 moves C one place earlier, ahead of B.
        repository.moveRouteStop(c, -1);
        assertEquals("A · C · B", repository.getRouteLabel());
        repository.setRouteStopCompleted(a, true);
        // -5 reads back as 0, while B keeps 60 without any call that sets it.
        repository.setRouteStopWait(c, -5);
        stops = repository.getRouteStops();
        assertTrue(stops.optJSONObject(0).optBoolean("completed"));
        assertEquals(0, stops.optJSONObject(1).optInt("waitMinutes"));
        assertEquals(60, stops.optJSONObject(2).optInt("waitMinutes"));
        // Removing A leaves C then B, joined by the middle dot.
        repository.removeRouteStop(a);
        assertEquals("C · B", repository.getRouteLabel());
    }

    @Test
    public void appearance() {
        // With system, isDarkMode reports false here.
        repository.setAppearance("system");
        assertEquals("system", repository.getAppearance());
        assertFalse(repository.isDarkMode());
        repository.setDarkMode(true);
        assertTrue(repository.isDarkMode());
        // An unknown value is not kept; appearance reads back as light.
        repository.setAppearance("purple");
        assertEquals("light", repository.getAppearance());
    }

    @Test
    public void photoRecordsKeepEachIdOnce() {
        repository.addPhoto("p1", "Beach", "Asha", "/files/p1");
        // A second add with the same id leaves a single record, and the path change below still
        // applies to it.
        repository.addPhoto("p1", "Again", "Asha", "/files/p1");
        repository.setPhotoLocalPath("p1", "/files/moved");
        repository.addPrivatePhoto("v1", null, null, null, null, "bm9uY2U=", "/files/v1");
        // This second add with v1 is also dropped, so the caption stays Private photo, the default
        // given for the first add's null caption.
        repository.addPrivatePhoto("v1", "Again", null, null, null, "", "");
        assertEquals(1, repository.getPhotos().length());
        assertEquals("/files/moved", repository.getPhotos().optJSONObject(0).optString("localPath"));
        assertEquals(1, repository.getPrivatePhotos().length());
        assertEquals("Private photo", repository.getPrivatePhotos().optJSONObject(0).optString("caption"));
        assertTrue(repository.hasPrivatePhoto("v1"));
    }

    @Test
    public void remoteStateKeepsThisPhonesAppearanceAndPhotos() throws Exception {
        repository.setDarkMode(true);
        repository.addPhoto("p1", "Beach", "Asha", "/files/p1");
        repository.addPrivatePhoto("v1", "Secret", "Asha", "v.jpg", "image/jpeg", "", "/files/v1");
        // Title and budget are taken from the remote JSON; trip code, appearance and both photo
        // lists keep this phone's values.
        repository.applyRemoteState(new JSONObject("{\"tripCode\":\"OTHER\",\"tripTitle\":\"Shared\",\"budget\":5,"
                + "\"appearance\":\"light\",\"photos\":[],\"privatePhotos\":[]}"));
        assertEquals("Shared", repository.getTripTitle());
        assertEquals(5, repository.getBudget());
        assertEquals("PONDY6", repository.getTripCode());
        assertEquals("dark", repository.getAppearance());
        assertEquals(1, repository.getPhotos().length());
        assertEquals(1, repository.getPrivatePhotos().length());
        // A new instance reads Shared, so the applied state was also stored.
        assertEquals("Shared", new TripRepository(context).getTripTitle());
    }

    private static JSONObject last(JSONArray array) {
        // optJSONObject gives null for index -1, so an empty array yields null.
        return array.optJSONObject(array.length() - 1);
    }
}
