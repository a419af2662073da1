/*
 * Launches MainActivity under Robolectric and drives it by view position: header 0 and 1 are the
 * title and code, content 0, 1, 2, 4 and 5 are the name field, code field, Create button, status
 * and route, and nav 0 and 1 are sign-in and Route map. Before each test it signs in through the
 * activity's own button. The second test attaches a FirebaseSyncTest phone to the same trip and
 * checks that its state and photo reach the activity's repository, reading them back through a new
 * TripRepository on the same context.
 */
package com.seltalia.pondy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ViewGroup header = main.findViewById(R.id.headerContainer);
    private final ViewGroup content = main.findViewById(R.id.contentContainer);
    private final ViewGroup nav = main.findViewById(R.id.bottomNavigation);

    @Before
    public void signIn() {
        // Sign-in outlives an activity, as on a phone: a test before this one may have left it on.
        FirebaseAuth.getInstance(FirebaseApp.getInstance()).signOut();
        shadowOf(AccountManager.get(main)).addAccount(new Account("asha@example.com", "com.google"));
        // Clicking while signed out starts sign-in; idling the main looper delivers its result,
        // which flips the label.
        nav.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sign out", text(nav, 0));
    }

    @Test
    public void startSignsInCreatesATripAndOpensTheRouteMap() throws Exception {
        // With the code field empty, Create only shows this status at content index 4.
        content.getChildAt(2).performClick();
        assertEquals("Enter a trip code first.", text(content, 4));
        ((TextView) content.getChildAt(0)).setText("Beach week");
        ((TextView) content.getChildAt(1)).setText("sun7");
        content.getChildAt(2).performClick();
        assertEquals("Beach week", text(header, 0));
        // Typed as "sun7", shown upper-cased.
        assertEquals("Trip code SUN7", text(header, 1));
        assertEquals("Shared trip connected", text(content, 4));

        nav.getChildAt(1).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(TripMapActivity.class.getName(), map.getComponent().getClassName());
        // A new repository over the same context returns the same stops, so the extra carries the
        // stored route.
        assertEquals(new TripRepository(main).getRouteStops().toString(), map.getStringExtra("routeStopsJson"));
        assertEquals("Beach week", map.getStringExtra("tripTitle"));
    }

    @Test
    public void remoteStateAndPhotosFromASecondPhoneReachTheRepository() throws Exception {
        ((TextView) content.getChildAt(1)).setText("SHARE8");
        content.getChildAt(2).performClick();
        FirebaseSyncTest.Phone second = new FirebaseSyncTest.Phone(main);
        // The second phone joins with an empty title and an empty snapshot, so everything checked
        // below comes from its later writes.
        second.sync.connect("SHARE8", "", "Bo", new JSONObject(), false);
        JSONArray stops = new JSONArray("[{\"name\":\"Auroville\",\"lat\":12.0,\"lon\":79.8}]");
        second.sync.writeState(new JSONObject().put("tripTitle", "From Bo").put("routeStops", stops));
        byte[] image = {1, 2, 3};
        second.sync.uploadPhoto("ph9", "Sunset", "Bo", "place_17", "sunset.jpg", "image/jpeg", image);

        assertEquals("From Bo", text(header, 0));
        // Index 5 is the route label, redrawn from the received routeStops.
        assertEquals("Auroville", text(content, 5));
        TripRepository repository = new TripRepository(main);
        assertEquals("SHARE8", repository.getTripCode());
        JSONObject photo = repository.getPhotos().getJSONObject(0);
        assertEquals("ph9 Sunset Bo sunset.jpg", String.join(" ", photo.getString("id"), photo.getString("caption"), photo.getString("owner"), photo.getString("fileName")));
        // The saved file holds exactly the three bytes sent.
        assertArrayEquals(image, Files.readAllBytes(Paths.get(photo.getString("localPath"))));
        // The test expects place_17's photo link on the entry at index 16 of getPlaces().
        assertEquals("ph9", repository.getPlaces().getJSONObject(16).getString("photoId"));
    }

    /**
     * The cast throws if the child at that index is not a TextView.
     */
    private static String text(ViewGroup parent, int index) {
        return ((TextView) parent.getChildAt(index)).getText().toString();
    }
}
