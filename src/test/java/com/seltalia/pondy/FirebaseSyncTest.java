/*
 * Runs two or three FirebaseSync instances, called phones, in one Robolectric process; each phone
 * records every Callback it receives in arrival order, so a test can assert on the newest status,
 * state, message list, locations, photos or rings. Before each test a Google-type account is added
 * to the shadow AccountManager and the first phone signs in. FirebaseAuth is shared by the whole
 * process, so every phone in a test is signed in or out together. Tests check what was written by
 * reading trip documents straight from Firestore through trip() and result().
 */
package com.seltalia.pondy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseSyncTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity, snapshot and
     * pair of phones.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * A default repository snapshot that tests pass as the local trip when connecting.
     */
    private final JSONObject local = new TripRepository(activity).snapshot();
    private final Phone one = new Phone(activity), two = new Phone(activity);

    @Before
    public void signIn() {
        shadowOf(AccountManager.get(activity)).addAccount(new Account("asha@example.com", "com.google"));
        assertEquals("Signed in with Google.", signIn(one.sync));
    }

    @Test
    public void googleSignInGivesTheAccountsNameUntilSignOut() {
        assertEquals("asha@example.com", one.sync.getSignedInName());
        // The second phone never signed in itself; it shares the process-wide auth state with the
        // first.
        assertTrue(two.sync.isAuthenticated());
        one.sync.signOut();
        assertFalse(one.sync.isAuthenticated());
        // After sign-out the name is an empty string, not null.
        assertEquals("", one.sync.getSignedInName());

        shadowOf(AccountManager.get(activity)).removeAllAccounts();
        // With no account on the device, sign-in fails with this message and leaves the phone
        // signed out.
        assertEquals("No Google account is on this device.", signIn(one.sync));
        assertFalse(one.sync.isAuthenticated());
    }

    @Test
    public void connectCreatesJoinsAndRefuses() {
        // The code " conn1 " is stored under CONN1, so surrounding spaces are trimmed and letters
        // upper-cased; the join below with "Conn1" reaches the same trip.
        one.sync.connect(" conn1 ", "Goa", "Asha", local, true);
        assertTrue(one.sync.isConnected());
        assertEquals("Goa", result(trip("CONN1").get()).getString("title"));
        two.sync.connect("Conn1", "Mine", "Bo", local, false);
        assertEquals("Shared trip connected", two.lastStatus());
        assertEquals(local.optString("tripTitle"), result(trip("CONN1").get()).getString("title"));

        Phone three = new Phone(activity);
        // Joining an unknown code reports this message and leaves the phone disconnected.
        three.sync.connect("NOSUCH", "Goa", "Cy", local, false);
        assertEquals("No trip was found with that code. Check the code and try again.", three.lastStatus());
        assertFalse(three.sync.isConnected());
        // Signing out one phone signs out every phone here, so the third phone is refused even
        // when creating.
        one.sync.signOut();
        three.sync.connect("CONN1", "Goa", "Cy", local, true);
        assertEquals("Sign in with Google to sync this trip.", three.lastStatus());
    }

    @Test
    public void stateIsSeededSentAndDeliveredWithoutPhotosOrAppearance() throws Exception {
        local.put("tripTitle", "Seeded");
        one.sync.connect("STATE1", "Seeded", "Asha", local, true);
        // The joining phone passes an empty snapshot and another title, yet receives the creator's
        // seeded state.
        two.sync.connect("STATE1", "Other", "Bo", new JSONObject(), false);
        assertEquals("Seeded", two.lastState().getString("tripTitle"));

        // Photos and appearance are kept local: after this write the other phone gets the budget
        // but none of the photo or appearance keys.
        local.put("budget", 123).put("photos", new JSONArray("[{\"id\":\"p\"}]")).put("appearance", "dark");
        one.sync.writeState(local);
        JSONObject received = two.lastState();
        assertEquals(123, received.getInt("budget"));
        assertFalse(received.has("photos") || received.has("privatePhotos") || received.has("appearance") || received.has("darkMode"));

        // The rename is checked on the trip document's title field, not through a callback.
        one.sync.updateTripTitle("Renamed");
        assertEquals("Renamed", result(trip("STATE1").get()).getString("title"));

        // Once the second phone connects to another trip it no longer hears the first one, so the
        // following write adds no state to its list.
        two.sync.connect("STATE2", "Next", "Bo", new JSONObject(), true);
        int seen = two.states.size();
        one.sync.writeState(local.put("budget", 456));
        assertEquals(seen, two.states.size());
    }

    @Test
    public void chatDeliversTheNewestHundredOldestFirst() throws Exception {
        one.sync.connect("CHAT1", "Chat", "Asha", local, true);
        two.sync.connect("CHAT1", "Chat", "Bo", local, false);
        // 101 padded messages, m0 to m100, then a blank one; the newest 100 are m1 to m100,
        // delivered oldest first with padding trimmed, and the blank one is not added.
        for (int i = 0; i < 101; i++) one.sync.sendMessage(" m" + i + " ", "Asha");
        one.sync.sendMessage("   ", "Asha");
        JSONArray messages = two.messages.get(two.messages.size() - 1);
        assertEquals(100, messages.length());
        assertEquals("m1", messages.getJSONObject(0).getString("text"));
        assertEquals("m100", messages.getJSONObject(99).getString("text"));
        assertEquals("Asha", messages.getJSONObject(99).getString("sender"));
    }

    @Test
    public void ringsReachOtherMembersOnce() {
        one.sync.connect("RING1", "Ring", "Asha", local, true);
        // A phone's own ring is not delivered back to it.
        one.sync.ringFriends("Asha");
        assertTrue(one.rings.isEmpty());
        // Both phones of a test share this process's FirebaseAuth, so another member's ring is
        // written as that member's phone writes it.
        Map<String, Object> alert = new HashMap<>();
        alert.put("sender", "Bo");
        alert.put("uid", "uid-of-bo");
        alert.put("createdAt", System.currentTimeMillis() + 1000);
        // Written straight into the trip's alerts collection, with a uid other than the signed-in
        // user's.
        trip("RING1").collection("alerts").document().set(alert);
        one.sync.ringFriends("Asha");
        // Exactly one entry: the phone's own rings are skipped, and the other member's alert is
        // delivered once.
        assertEquals(List.of("Bo"), one.rings);
    }

    @Test
    public void groupPhotosAreChunkedAndRebuilt() {
        one.sync.connect("PHOTO1", "Photos", "Asha", local, true);
        two.sync.connect("PHOTO1", "Photos", "Bo", local, false);
        // CHUNK_BYTES + 1000 bytes makes exactly two chunks, one full and one of 1000 bytes; the i
        // * 31 pattern makes any reordering or loss of chunks fail the array comparison.
        byte[] image = new byte[PhotoVault.CHUNK_BYTES + 1000];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 31);
        one.sync.uploadPhoto("ph1", "Beach", "Asha", "place_17", "beach.jpg", "image/jpeg", image);
        assertEquals(2, result(trip("PHOTO1").collection("gallery").document("ph1").collection("chunks").get()).size());
        assertEquals(1, two.photos.size());
        Object[] photo = two.photos.get(0);
        // The callback's metadata is joined with spaces so one assertion checks every field.
        assertEquals("ph1 Beach Asha place_17 beach.jpg image/jpeg", photo[0]);
        assertArrayEquals(image, (byte[]) photo[1]);

        one.sync.signOut();
        // Uploading after sign-out leaves the phone disconnected.
        one.sync.uploadPhoto("ph2", "After", "Asha", "", "after.jpg", "image/jpeg", image);
        assertFalse(one.sync.isConnected());
    }

    @Test
    public void privateAlbumSettingsAndEncryptedPhotos() throws Exception {
        one.sync.connect("VAULT1", "Vault", "Asha", local, true);
        two.sync.connect("VAULT1", "Vault", "Bo", local, false);
        List<String> results = new ArrayList<>();
        PhotoVault.VaultData[] loaded = new PhotoVault.VaultData[1];
        // Asked before any album exists, the callback gets null data and a null error, recorded as
        // "null null".
        two.sync.loadPhotoVault((data, error) -> results.add(data + " " + error));
        PhotoVault.VaultData vault = PhotoVault.create("album password");
        one.sync.createPhotoVault(vault, (ok, error) -> results.add(ok + " " + error));
        // A second create on the same trip is refused with the message in the expected results.
        one.sync.createPhotoVault(vault, (ok, error) -> results.add(ok + " " + error));
        // rewrap wraps the same data key under a new password, so after the update the stored
        // album unlocks with the new password to the original key.
        one.sync.updatePhotoVault(PhotoVault.rewrap("changed password", vault.dataKey), (ok, error) -> results.add(ok + " " + error));
        two.sync.loadPhotoVault((data, error) -> loaded[0] = data);
        // The results list in call order, so each callback ran before the next call was made.
        assertEquals(List.of("null null", "true null", "false A private album already exists. Unlock it with its password.", "true null"), results);
        byte[] key = PhotoVault.unlock("changed password", loaded[0]);
        assertArrayEquals(vault.dataKey, key);

        byte[] image = "private jpeg".getBytes("UTF-8");
        PhotoVault.EncryptedPhoto sealed = PhotoVault.encryptPhoto(key, image);
        one.sync.uploadPrivatePhoto("pv1", "Secret", "Asha", "s.jpg", "image/jpeg", sealed.nonce, sealed.bytes);
        Object[] photo = two.privatePhotos.get(0);
        assertEquals("pv1 Secret Asha s.jpg image/jpeg", photo[0]);
        assertArrayEquals(sealed.bytes, (byte[]) photo[2]);
        // The ciphertext arrives unchanged, and the delivered nonce together with the key decrypts
        // it back to the original bytes.
        assertArrayEquals(image, PhotoVault.decryptPhoto(key, (byte[]) photo[1], (byte[]) photo[2]));
    }

    @Test
    public void liveLocationsUntilStoppedAndNothingAfterClose() throws Exception {
        one.sync.connect("LOC1", "Map", "Asha", local, true);
        two.sync.connect("LOC1", "Map", "Bo", local, false);
        one.sync.shareLocation(11.93, 79.83, "Asha");
        // Locations are keyed by the user's uid; both phones share that uid here, so uid() finds
        // the first phone's entry.
        JSONObject friend = two.lastLocations().getJSONObject(uid());
        assertEquals("Asha", friend.getString("name"));
        assertEquals(79.83, friend.getDouble("lng"), 0);
        one.sync.stopSharingLocation();
        // Stopping removes the entry, so the other phone's newest map is empty.
        assertEquals(0, two.lastLocations().length());

        one.sync.shareLocation(1, 2, "Asha");
        // After close, this phone gets no more location callbacks, and the share and message that
        // follow never reach the other phone: it still sees latitude 1.0, and its newest message
        // list has no entries.
        one.sync.close();
        int seen = one.locations.size();
        one.sync.shareLocation(3, 4, "Asha");
        one.sync.sendMessage("after close", "Asha");
        assertFalse(one.sync.isConnected());
        assertEquals(seen, one.locations.size());
        assertEquals(1.0, two.lastLocations().getJSONObject(uid()).getDouble("lat"), 0);
        assertNull(two.messages.get(two.messages.size() - 1).optJSONObject(0));
    }

    private String signIn(FirebaseSync sync) {
        String[] said = new String[1];
        sync.signInWithGoogle(activity, (ok, message) -> said[0] = message);
        // Runs what sign-in posted to the main looper, so said[0] is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return said[0];
    }

    private static <T> T result(Task<T> task) {
        List<T> result = new ArrayList<>();
        task.addOnSuccessListener(result::add);
        // Works only if the task has already succeeded when the listener is added and it runs at
        // once; otherwise the list is empty and get(0) throws.
        return result.get(0);
    }

    private static DocumentReference trip(String code) {
        // Reads trips/<code> from the default app's Firestore, bypassing FirebaseSync.
        return FirebaseFirestore.getInstance(FirebaseApp.getInstance()).collection("trips").document(code);
    }

    private static String uid() {
        return com.google.firebase.auth.FirebaseAuth.getInstance(FirebaseApp.getInstance()).getCurrentUser().getUid();
    }

    /** One phone: a FirebaseSync built as the app builds it, recording what reaches its Callback. */
    static final class Phone implements FirebaseSync.Callback {
        final FirebaseSync sync;
        /**
         * Append-only lists in arrival order; the last* helpers below throw if nothing has arrived
         * yet.
         */
        final List<String> statuses = new ArrayList<>(), rings = new ArrayList<>();
        final List<JSONObject> states = new ArrayList<>(), locations = new ArrayList<>();
        final List<JSONArray> messages = new ArrayList<>();
        final List<Object[]> photos = new ArrayList<>(), privatePhotos = new ArrayList<>();

        Phone(Context context) {
            sync = new FirebaseSync(context, this);
        }

        String lastStatus() { return statuses.get(statuses.size() - 1); }
        JSONObject lastState() { return states.get(states.size() - 1); }
        JSONObject lastLocations() { return locations.get(locations.size() - 1); }

        @Override public void onStatus(String message, boolean ok) { statuses.add(message); }
        @Override public void onRemoteState(JSONObject state) { states.add(state); }
        @Override public void onRemoteLocations(JSONObject locationsByUid) { locations.add(locationsByUid); }
        @Override public void onRemoteMessages(JSONArray list) { messages.add(list); }
        @Override public void onRemoteRing(String sender) { rings.add(sender); }

        @Override public void onRemotePhoto(String id, String caption, String owner, String placeId, String fileName, String mimeType, byte[] imageBytes) {
            // String.join writes a null field as "null" rather than failing.
            photos.add(new Object[] {String.join(" ", id, caption, owner, placeId, fileName, mimeType), imageBytes});
        }

        @Override public void onRemotePrivatePhoto(String id, String caption, String owner, String fileName, String mimeType, byte[] nonce, byte[] encryptedImage) {
            privatePhotos.add(new Object[] {String.join(" ", id, caption, owner, fileName, mimeType), nonce, encryptedImage});
        }
    }
}
