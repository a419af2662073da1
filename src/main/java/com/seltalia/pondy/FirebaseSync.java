/*
 * Keeps one shared trip in Firestore in step with the phone, after a Google sign-in through
 * Credential Manager and Firebase Auth. connect normalizes the invite code, creates the trip head
 * if allowed, writes a member record, then seeds or reads the single state document, marks the
 * instance connected and attaches six snapshot listeners whose results go out through Callback.
 * The write and vault methods all return early unless connected is true and tripRef is set, so
 * they work only after connect finishes and stop after close. Photos are split into chunk
 * documents written in batches before their gallery record, and readers reassemble them once that
 * record appears.
 */
package com.seltalia.pondy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase sync for a shared trip identified by an invite code.
 *
 * Design notes:
 * - Shared state is one document, not a write stream.
 * - Locations are one current-position document per trip member.
 * - Photos are chunked into many Firestore documents; a single large file would exceed
 *   Firestore's 1 MiB per-document limit.
 * - Private-album photos arrive already encrypted, together with their nonce.
 */
public final class FirebaseSync {

    /**
     * Each chunk holds at most 716,800 bytes (700 KiB), under Firestore's 1 MiB document limit
     * with room for the index and uploader fields. Chunk count is the ceiling of size over this
     * value: a 1,500,000-byte image gives (1,500,000 + 716,799) / 716,800 = 3 chunks, the last
     * holding 66,400 bytes.
     */
    private static final int CHUNK_BYTES = 700 * 1024;

    /**
     * Receives status lines from report and the decoded contents of each listened collection;
     * report skips it when it is null.
     */
    public interface Callback {
        void onStatus(String message, boolean ok);
        void onRemoteState(JSONObject state);
        void onRemoteLocations(JSONObject locationsByUid);
        void onRemoteMessages(JSONArray messages);
        void onRemotePhoto(String id, String caption, String owner, String placeId, String fileName, String mimeType, byte[] imageBytes);
        void onRemotePrivatePhoto(String id, String caption, String owner, String fileName, String mimeType, byte[] nonce, byte[] encryptedImage);
        void onRemoteRing(String sender);
    }

    public interface AuthCallback {
        void onResult(boolean ok, String message);
    }

    /**
     * loadPhotoVault passes data with a null error on success, null data with a null error when no
     * album exists yet, and null data with a message on failure.
     */
    public interface VaultCallback {
        void onResult(PhotoVault.VaultData data, String error);
    }

    /**
     * ok is true with a null error, or false with a message meant for the user.
     */
    public interface VaultWriteCallback {
        void onResult(boolean ok, String error);
    }

    /**
     * The application context is kept so the instance holds no Activity; it serves FirebaseApp
     * setup, resource lookup and credential clearing.
     */
    private final Context appContext;
    private final Callback callback;

    /**
     * db and auth stay null until ensureFirebase succeeds; tripRef points at trips/<tripCode> once
     * connect has normalized a code, and every later read and write goes through it.
     */
    private FirebaseFirestore db;
    private FirebaseAuth auth;
    private DocumentReference tripRef;

    /**
     * Handles are kept so close can detach each listener; attachListeners is the only place that
     * sets them.
     */
    private ListenerRegistration stateListener;
    private ListenerRegistration photoListener;
    private ListenerRegistration privatePhotoListener;
    private ListenerRegistration locationListener;
    private ListenerRegistration messageListener;
    private ListenerRegistration ringListener;

    /**
     * Ids already handled by this instance; Firestore listeners resend the whole result set on
     * each change, so without these a photo would be downloaded again and an alert would ring
     * again on every later snapshot. close leaves them filled.
     */
    private final Set<String> seenPhotos = new HashSet<>();
    private final Set<String> seenPrivatePhotos = new HashSet<>();
    private final Set<String> seenRings = new HashSet<>();

    /**
     * connectedSince is the device time at which joining finished and is the cutoff for alerts;
     * connected gates every write method.
     */
    private String tripCode;
    private String currentName;
    private long connectedSince;
    private boolean connected;

    public FirebaseSync(Context context, Callback callback) {
        this.appContext = context.getApplicationContext();
        this.callback = callback;
    }

    /**
     * Lazily binds db and auth to the default FirebaseApp, initializing it from the app's
     * resources when FirebaseApp.getInstance throws IllegalStateException because none exists yet.
     * Any leftover anonymous user is signed out so only a Google account can count as signed in.
     * Any exception yields false, which callers report as Firebase not being configured; once both
     * fields are set later calls return true at once.
     */
    private boolean ensureFirebase() {
        if (db != null && auth != null) return true;
        try {
            FirebaseApp app;
            try {
                app = FirebaseApp.getInstance();
            } catch (IllegalStateException e) {
                app = FirebaseApp.initializeApp(appContext);
            }
            if (app == null) return false;
            db = FirebaseFirestore.getInstance(app);
            auth = FirebaseAuth.getInstance(app);
            FirebaseUser existing = auth.getCurrentUser();
            if (existing != null && existing.isAnonymous()) auth.signOut();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only for a signed-in, non-anonymous user whose provider data includes the Google
     * provider id; an anonymous user found here is signed out as a side effect. The sign-in flow
     * checks this again after Firebase reports success.
     */
    public boolean isAuthenticated() {
        if (!ensureFirebase() || auth.getCurrentUser() == null) return false;

        FirebaseUser user = auth.getCurrentUser();
        if (user.isAnonymous()) {
            auth.signOut();
            return false;
        }
        for (UserInfo provider : user.getProviderData()) {
            if (GoogleAuthProvider.PROVIDER_ID.equals(provider.getProviderId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string rather than null both when no one is signed in and when the account
     * has no display name.
     */
    public String getSignedInName() {
        if (!isAuthenticated()) return "";
        String name = auth.getCurrentUser().getDisplayName();
        return name != null ? name : "";
    }

    /**
     * Runs the Credential Manager Google ID flow, then exchanges the returned ID token for a
     * Firebase credential; every exit reports through result. The server client id comes from the
     * default_web_client_id string resource, looked up by name at runtime, and getIdentifier
     * returns 0 when that resource is absent.
     */
    public void signInWithGoogle(Activity activity, AuthCallback result) {
        if (!ensureFirebase()) {
            result.onResult(false, "Firebase is not configured for this app yet.");
            return;
        }

        int clientIdResId = appContext.getResources().getIdentifier("default_web_client_id", "string", appContext.getPackageName());
        if (clientIdResId == 0) {
            result.onResult(false, "Google sign-in setup is incomplete. Refresh the Firebase app config.");
            return;
        }
        String webClientId = appContext.getString(clientIdResId);

        CredentialManager credentialManager = CredentialManager.create(activity);
        // Offers every Google account on the device, not only ones used before, and always shows
        // the picker instead of choosing one automatically.
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(false)
                .setServerClientId(webClientId)
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();

        // Posts Credential Manager callbacks to the main looper so result and the Firebase sign-in
        // start on the UI thread.
        Executor mainExecutor = command -> new Handler(Looper.getMainLooper()).post(command);
        credentialManager.getCredentialAsync(
                activity,
                request,
                null,
                mainExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        Credential credential = response.getCredential();
                        // Only a CustomCredential of the Google ID token type can be parsed below;
                        // any other credential type returned is rejected.
                        if (!(credential instanceof CustomCredential)
                                || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                            result.onResult(false, "Choose a Google account to continue.");
                            return;
                        }

                        try {
                            GoogleIdTokenCredential googleCredential =
                                    GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
                            // Firebase takes the ID token alone here, so the access token argument
                            // is null.
                            AuthCredential authCredential = GoogleAuthProvider.getCredential(googleCredential.getIdToken(), null);
                            auth.signInWithCredential(authCredential)
                                .addOnCompleteListener(activity, task -> {
                                    // Success needs both a successful task and isAuthenticated, so
                                    // the account must end up carrying the Google provider.
                                    if (task.isSuccessful() && isAuthenticated()) {
                                        result.onResult(true, "Signed in with Google.");
                                    } else {
                                        result.onResult(false, "Google sign-in failed. Check the Firebase Google provider and app fingerprint.");
                                    }
                                });
                        } catch (Exception e) {
                            result.onResult(false, "Google did not return a valid sign-in token.");
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // The exception message is shown as it is; a missing or empty message is
                        // reported as a cancellation.
                        String detail = e.getMessage();
                        result.onResult(false, detail == null || detail.isEmpty()
                                ? "Google sign-in was cancelled."
                                : detail);
                    }
                });
    }

    /**
     * Signs out of Firebase and detaches listeners through close first, so the change takes effect
     * locally at once; clearing Credential Manager state then runs in the background and its
     * outcome is dropped. Nothing happens if Firebase cannot be set up.
     */
    public void signOut() {
        if (!ensureFirebase()) return;
        auth.signOut();
        close();
        CredentialManager credentialManager = CredentialManager.create(appContext);
        Executor mainExecutor = command -> new Handler(Looper.getMainLooper()).post(command);
        credentialManager.clearCredentialStateAsync(
                new ClearCredentialStateRequest(),
                null,
                mainExecutor,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void unused) {
                        // Firebase sign-out is authoritative; Credential Manager cleanup is best-effort.
                    }

                    @Override
                    public void onError(ClearCredentialException e) {
                        // Cleanup failures are ignored.
                    }
                });
    }

    /**
     * Joins or creates the trip for an invite code; progress and errors arrive through
     * Callback.onStatus rather than a return value. The chain is trip read, optional head
     * creation, then joinAsMember, each step starting only on the previous one's success.
     * createIfMissing decides whether an unknown code creates a trip or fails, and localSnapshot
     * seeds the shared state only when the trip has none yet.
     */
    public void connect(String code, String tripTitle, String displayName, JSONObject localSnapshot, boolean createIfMissing) {
        // Stops the listeners of any trip joined before, so its changes do not reach this one.
        close();
        if (!ensureFirebase()) { report("Firebase is not connected yet. Check the Google services config.", false); return; }
        if (!isAuthenticated()) { report("Sign in with Google to sync this trip.", false); return; }

        // Codes are trimmed and upper-cased, so " ab12 " becomes "AB12"; a null code falls back to
        // "PONDY6".
        tripCode = code == null ? "PONDY6" : code.trim().toUpperCase(Locale.ROOT);
        // A null or blank display name is stored as "Trip member".
        currentName = displayName == null || displayName.trim().isEmpty()
                ? "Trip member" : displayName.trim();
        tripRef = db.collection("trips").document(tripCode);

        tripRef.get().addOnSuccessListener(trip -> {
            if (!trip.exists()) {
                if (!createIfMissing) { report("No trip was found with that code. Check the code and try again.", false); return; }
                // The head records the invite code, a title (blank becomes "My trip"), the
                // creator's uid and a server timestamp; it is written without merge because this
                // branch runs only when the document does not exist.
                Map<String, Object> head = new HashMap<>();
                head.put("inviteCode", tripCode);
                head.put("title", tripTitle == null || tripTitle.trim().isEmpty() ? "My trip" : tripTitle.trim());
                head.put("createdBy", auth.getCurrentUser().getUid());
                head.put("createdAt", FieldValue.serverTimestamp());
                tripRef.set(head).addOnSuccessListener(unused -> joinAsMember(localSnapshot))
                        .addOnFailureListener(e -> report("Could not create this shared trip. Check Firestore rules.", false));
            } else {
                joinAsMember(localSnapshot);
            }
        }).addOnFailureListener(e -> report("Could not open this trip code. Check the code and Firestore rules.", false));
    }

    /**
     * Merges this user's member document under their uid, then reads state/current. connected and
     * connectedSince are set before writeState, which returns early unless connected, and before
     * attachListeners, whose alert filter needs the start time. A trip without state takes
     * localSnapshot as its first state; an existing one keeps its remote state and only takes its
     * title from localSnapshot. Returns silently when auth or tripRef is missing.
     */
    private void joinAsMember(JSONObject localSnapshot) {
        if (auth == null || auth.getCurrentUser() == null || tripRef == null) return;
        String uid = auth.getCurrentUser().getUid();
        DocumentReference member = tripRef.collection("members").document(uid);
        Map<String, Object> m = new HashMap<>();
        m.put("inviteCode", tripCode);
        m.put("name", currentName);
        m.put("updatedAt", FieldValue.serverTimestamp());
        member.set(m, SetOptions.merge()).addOnSuccessListener(unused -> {
            DocumentReference stateRef = tripRef.collection("state").document("current");
            stateRef.get().addOnSuccessListener(stateSnap -> {
                connected = true;
                connectedSince = System.currentTimeMillis();
                if (!stateSnap.exists()) writeState(localSnapshot);
                else updateTripTitleFromState(localSnapshot);
                report("Shared trip connected", true);
                attachListeners();
            }).addOnFailureListener(e -> report("Joined the trip, but could not read its data.", false));
        }).addOnFailureListener(e -> report("Could not join this trip. Confirm the invite code.", false));
    }

    /**
     * Merges only the title field into the trip head, using the snapshot's tripTitle or "My trip"
     * when that key is absent; a null snapshot leaves the title alone.
     */
    private void updateTripTitleFromState(JSONObject snapshot) {
        if (tripRef == null || snapshot == null) return;
        Map<String, Object> head = new HashMap<>();
        head.put("title", snapshot.optString("tripTitle", "My trip"));
        tripRef.set(head, SetOptions.merge());
    }

    /**
     * Attaches one snapshot listener per shared document or collection, each building its Callback
     * argument from the latest snapshot; tripRef and connectedSince must already be set.
     */
    private void attachListeners() {
        stateListener = tripRef.collection("state").document("current").addSnapshotListener((snapshot, error) -> {
            // Errored, missing or empty-payload snapshots are skipped, and malformed JSON is
            // dropped, so the phone keeps its local state until a parsable payload arrives.
            if (error == null && snapshot != null && snapshot.exists()) {
                String payload = snapshot.getString("payload");
                if (payload != null && !payload.isEmpty()) {
                    try {
                        JSONObject remote = new JSONObject(payload);
                        // These keys are stripped on receipt as well as in writeState, so they are
                        // never taken from another member.
                        remote.remove("photos");
                        remote.remove("darkMode");
                        remote.remove("appearance");
                        callback.onRemoteState(remote);
                    } catch (JSONException ignored) {}
                }
            }
        });

        photoListener = tripRef.collection("gallery").addSnapshotListener((snapshots, error) -> {
            if (error != null || snapshots == null) return;
            for (DocumentSnapshot doc : snapshots.getDocuments()) {
                // Set.add returns false for an id already handled, so each gallery record is
                // fetched once per instance even though every snapshot repeats the whole
                // collection.
                if (!seenPhotos.add(doc.getId())) continue;
                fetchPhotoBytes(doc, false);
            }
        });

        privatePhotoListener = tripRef.collection("privateGallery").addSnapshotListener((snapshots, error) -> {
            if (error != null || snapshots == null) return;
            for (DocumentSnapshot doc : snapshots.getDocuments()) {
                if (!seenPrivatePhotos.add(doc.getId())) continue;
                fetchPhotoBytes(doc, true);
            }
        });

        // Rebuilds the full uid-keyed map on every snapshot, so a member whose location document
        // was deleted drops out of the next map; missing fields stay present as JSON null.
        locationListener = tripRef.collection("locations").addSnapshotListener((snapshots, error) -> {
            if (error != null || snapshots == null) return;
            JSONObject locations = new JSONObject();
            for (DocumentSnapshot doc : snapshots.getDocuments()) {
                JSONObject item = new JSONObject();
                putKeepingNull(item, "name", doc.getString("name"));
                putKeepingNull(item, "lat", doc.getDouble("lat"));
                putKeepingNull(item, "lng", doc.getDouble("lng"));
                putKeepingNull(item, "updatedAt", doc.getLong("updatedAt"));
                putKeepingNull(locations, doc.getId(), item);
            }
            callback.onRemoteLocations(locations);
        });

        // limitToLast with ascending order yields the newest 100 messages, still oldest first, and
        // Firestore accepts limitToLast only with an orderBy. The whole array is sent again on
        // every change.
        messageListener = tripRef.collection("messages")
                .orderBy("createdAt", Query.Direction.ASCENDING)
                .limitToLast(100)
                .addSnapshotListener((snapshots, error) -> {
                    if (error != null || snapshots == null) return;
                    JSONArray messages = new JSONArray();
                    for (DocumentSnapshot doc : snapshots.getDocuments()) {
                        JSONObject item = new JSONObject();
                        putKeepingNull(item, "id", doc.getId());
                        putKeepingNull(item, "text", doc.getString("text"));
                        putKeepingNull(item, "sender", doc.getString("sender"));
                        putKeepingNull(item, "uid", doc.getString("uid"));
                        putKeepingNull(item, "createdAt", doc.getLong("createdAt"));
                        messages.put(item);
                    }
                    callback.onRemoteMessages(messages);
                });

        // Looks at the 20 newest alerts. An alert rings once per id, only when its createdAt is
        // not older than connectedSince and its uid belongs to another user; a missing createdAt
        // counts as 0 and never rings. Joining at 1,000,000 ms, an alert stamped 999,000 is marked
        // seen but stays silent. Both times are device clock readings.
        ringListener = tripRef.collection("alerts")
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(20)
                .addSnapshotListener((snapshots, error) -> {
                    if (error != null || snapshots == null) return;
                    String uid = auth.getCurrentUser() == null ? "" : auth.getCurrentUser().getUid();
                    for (DocumentSnapshot doc : snapshots.getDocuments()) {
                        // The id is recorded before the time and sender checks, so an alert
                        // filtered out now is not reconsidered in later snapshots.
                        if (seenRings.contains(doc.getId())) continue;
                        seenRings.add(doc.getId());
                        long createdAt = doc.getLong("createdAt") == null ? 0L : doc.getLong("createdAt");
                        String senderUid = doc.getString("uid");
                        if (createdAt >= connectedSince && senderUid != null && !senderUid.equals(uid)) {
                            callback.onRemoteRing(doc.getString("sender"));
                        }
                    }
                });
    }

    /**
     * Publishes the snapshot as a JSON string in state/current. It works on a copy made by
     * reparsing snapshot.toString(), so removing photos, privatePhotos, darkMode and appearance
     * never alters the caller's object; a snapshot that cannot be reparsed is published as "{}".
     * Merge keeps other fields in the document, and a failed write only reports, leaving local
     * data as it was.
     */
    public void writeState(JSONObject snapshot) {
        if (!connected || tripRef == null || snapshot == null) return;
        Map<String, Object> data = new HashMap<>();
        try {
            JSONObject shared = new JSONObject(snapshot.toString());
            shared.remove("photos");
            shared.remove("privatePhotos");
            shared.remove("darkMode");
            shared.remove("appearance");
            data.put("payload", shared.toString());
        } catch (JSONException e) {
            data.put("payload", "{}");
        }
        data.put("updatedAt", FieldValue.serverTimestamp());
        tripRef.collection("state").document("current").set(data, SetOptions.merge())
            .addOnFailureListener(e -> report("Your changes are saved on this phone; shared sync needs a connection.", false));
    }

    /**
     * Merges the title into the trip head; null becomes "My trip", while an empty string is
     * written unchanged.
     */
    public void updateTripTitle(String title) {
        if (!connected || tripRef == null) return;
        tripRef.set(Collections.singletonMap("title", title == null ? "My trip" : title), SetOptions.merge());
    }

    public void sendMessage(String text, String senderName) {
        if (!connected || tripRef == null || auth == null || auth.getCurrentUser() == null) return;
        String clean = text == null ? "" : text.trim();
        if (clean.isEmpty()) return;
        if (clean.length() > 1000) clean = clean.substring(0, 1000);
        Map<String, Object> m = new HashMap<>();
        m.put("text", clean);
        m.put("sender", senderName == null ? "Trip member" : senderName);
        m.put("uid", auth.getCurrentUser().getUid());
        m.put("createdAt", System.currentTimeMillis());
        tripRef.collection("messages").document().set(m);
    }

    /**
     * Writes one alert with an auto id; other members' ring listeners fire on it when its
     * createdAt is at or after their own connectedSince.
     */
    public void ringFriends(String senderName) {
        if (!connected || tripRef == null || auth == null || auth.getCurrentUser() == null) return;
        Map<String, Object> m = new HashMap<>();
        m.put("sender", senderName == null ? "Trip member" : senderName);
        m.put("uid", auth.getCurrentUser().getUid());
        m.put("createdAt", System.currentTimeMillis());
        tripRef.collection("alerts").document().set(m)
            .addOnFailureListener(e -> report("The trip alert could not be sent.", false));
    }

    /**
     * Arrays over PhotoVault.MAX_IMAGE_BYTES are rejected before anything is written. The record
     * stores byte length and chunk count so readers can check completeness, and the array is
     * cloned so changes the caller makes while batches are still committing do not reach the
     * upload.
     */
    public void uploadPhoto(String id, String caption, String owner, String placeId, String fileName, String mimeType, byte[] originalBytes) {
        if (!connected || tripRef == null || originalBytes == null) return;
        if (originalBytes.length > PhotoVault.MAX_IMAGE_BYTES) {
            report("This image is over 25 MB. Choose a smaller original to stay within free sync limits.", false);
            return;
        }
        Map<String, Object> m = new HashMap<>();
        m.put("caption", caption == null ? "Trip photo" : caption);
        m.put("owner", owner == null ? "Trip member" : owner);
        m.put("ownerUid", auth.getCurrentUser().getUid());
        m.put("placeId", placeId == null ? "" : placeId);
        m.put("fileName", fileName == null ? "photo.jpg" : fileName);
        m.put("mimeType", mimeType == null ? "image/jpeg" : mimeType);
        m.put("bytes", originalBytes.length);
        m.put("chunkCount", (originalBytes.length + CHUNK_BYTES - 1) / CHUNK_BYTES);
        m.put("createdAt", FieldValue.serverTimestamp());
        uploadChunked(tripRef.collection("gallery").document(id), originalBytes.clone(), m, false);
    }

    /**
     * Same flow as uploadPhoto for bytes that arrive encrypted: the size check allows 32 bytes
     * beyond PhotoVault.MAX_IMAGE_BYTES, and the nonce is stored as a Blob on the record so
     * readers get it back together with the chunks. No place id is kept.
     */
    public void uploadPrivatePhoto(String id, String caption, String owner, String fileName, String mimeType, byte[] nonce, byte[] encryptedBytes) {
        if (!connected || tripRef == null || encryptedBytes == null || nonce == null) return;
        if (encryptedBytes.length > PhotoVault.MAX_IMAGE_BYTES + 32) {
            report("This image is over the private album size limit.", false);
            return;
        }
        Map<String, Object> m = new HashMap<>();
        m.put("caption", caption == null ? "Private photo" : caption);
        m.put("owner", owner == null ? "Trip member" : owner);
        m.put("ownerUid", auth.getCurrentUser().getUid());
        m.put("fileName", fileName == null ? "photo.jpg" : fileName);
        m.put("mimeType", mimeType == null ? "image/jpeg" : mimeType);
        m.put("nonce", Blob.fromBytes(nonce));
        m.put("bytes", encryptedBytes.length);
        m.put("chunkCount", (encryptedBytes.length + CHUNK_BYTES - 1) / CHUNK_BYTES);
        m.put("createdAt", FieldValue.serverTimestamp());
        uploadChunked(tripRef.collection("privateGallery").document(id), encryptedBytes.clone(), m, true);
    }

    /**
     * A zero-length array gives zero chunks, so only the record is written, and fetchPhotoBytes
     * skips records whose chunkCount is below 1.
     */
    private void uploadChunked(DocumentReference parent, byte[] bytes, Map<String, Object> metadata, boolean isPrivate) {
        int chunks = (bytes.length + CHUNK_BYTES - 1) / CHUNK_BYTES;
        uploadChunkBatch(parent, bytes, metadata, chunks, 0, isPrivate);
    }

    /**
     * Writes up to eight chunks per batch and starts the next batch from the success listener, so
     * batches commit strictly one after another. The record goes in only after the last batch,
     * which keeps the gallery listeners from seeing it before all its chunks exist. For 20 chunks
     * the batches cover 0–7, 8–15 and 16–19, then the record; a failed batch stops the chain and
     * no record is written.
     */
    private void uploadChunkBatch(DocumentReference parent, byte[] bytes, Map<String, Object> metadata, int chunkCount, int chunkIndex, boolean isPrivate) {
        int maxInBatch = 8;
        int end = Math.min(chunkIndex + maxInBatch, chunkCount);
        WriteBatch batch = db.batch();
        for (int i = chunkIndex; i < end; i++) {
            int from = i * CHUNK_BYTES;
            int to = Math.min(bytes.length, from + CHUNK_BYTES);
            byte[] part = Arrays.copyOfRange(bytes, from, to);
            Map<String, Object> c = new HashMap<>();
            c.put("index", i);
            c.put("data", Blob.fromBytes(part));
            c.put("uploaderUid", metadata.get("ownerUid"));
            // Ids are zero-padded to five digits, so index 3 becomes "00003" and ids sort in index
            // order; readers still order by the index field.
            DocumentReference ref = parent.collection("chunks").document(String.format(Locale.ROOT, "%05d", i));
            batch.set(ref, c);
        }
        batch.commit().addOnSuccessListener(unused -> {
            if (end < chunkCount) uploadChunkBatch(parent, bytes, metadata, chunkCount, end, isPrivate);
            else parent.set(metadata).addOnFailureListener(e -> report("Photo data uploaded but its gallery record could not be saved.", false));
        }).addOnFailureListener(e -> report((isPrivate ? "Private" : "Group") + " photo upload stopped. Free Firestore limits or network may have been reached.", false));
    }

    private interface PhotoBytesCallback { void onBytes(byte[] bytes); }

    /**
     * Turns a gallery record into bytes for Callback. A record with an inline image blob is
     * delivered directly for the public gallery and ignored for the private one. Otherwise
     * chunkCount must lie between 1 and 128 (at most 91,750,400 bytes), the query must return
     * exactly that many chunks, each with a data blob, and private records need a nonce, or
     * nothing is delivered; blobs are concatenated in index order. Read failures are not reported.
     */
    private void fetchPhotoBytes(DocumentSnapshot doc, boolean isPrivate) {
        Blob legacy = doc.getBlob("image");
        if (legacy != null) {
            if (isPrivate) return;
            callback.onRemotePhoto(doc.getId(), doc.getString("caption"), doc.getString("owner"), doc.getString("placeId"), doc.getString("fileName"), doc.getString("mimeType"), legacy.toBytes());
            return;
        }
        int chunkCount = doc.getLong("chunkCount") == null ? 0 : doc.getLong("chunkCount").intValue();
        if (chunkCount < 1 || chunkCount > 128) return;
        doc.getReference().collection("chunks").orderBy("index").get().addOnSuccessListener(chunks -> {
            if (chunks.size() != chunkCount) return;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                for (DocumentSnapshot chunk : chunks.getDocuments()) {
                    Blob blob = chunk.getBlob("data");
                    if (blob == null) return;
                    output.write(blob.toBytes());
                }
            } catch (Exception e) {
                return;
            }
            byte[] bytes = output.toByteArray();
            if (isPrivate) {
                Blob nonce = doc.getBlob("nonce");
                if (nonce != null) callback.onRemotePrivatePhoto(doc.getId(), doc.getString("caption"), doc.getString("owner"), doc.getString("fileName"), doc.getString("mimeType"), nonce.toBytes(), bytes);
            } else {
                callback.onRemotePhoto(doc.getId(), doc.getString("caption"), doc.getString("owner"), doc.getString("placeId"), doc.getString("fileName"), doc.getString("mimeType"), bytes);
            }
        });
    }

    /**
     * Reads privateSettings/main with three outcomes: (null, null) when the document does not
     * exist, (null, message) when salt, nonce or wrappedKey is missing or the read fails,
     * otherwise VaultData built from the three blobs.
     */
    public void loadPhotoVault(VaultCallback callback) {
        if (!connected || tripRef == null) { callback.onResult(null, "Connect to the shared trip first."); return; }
        tripRef.collection("privateSettings").document("main").get()
            .addOnSuccessListener(doc -> {
                if (!doc.exists()) { callback.onResult(null, null); return; }
                Blob salt = doc.getBlob("salt");
                Blob nonce = doc.getBlob("nonce");
                Blob wrapped = doc.getBlob("wrappedKey");
                if (salt == null || nonce == null || wrapped == null) {
                    callback.onResult(null, "Private album setup is incomplete.");
                    return;
                }
                callback.onResult(new PhotoVault.VaultData(salt.toBytes(), nonce.toBytes(), wrapped.toBytes()), null);
            })
            .addOnFailureListener(e -> callback.onResult(null, "Could not open the private album settings."));
    }

    /**
     * Refuses when privateSettings/main already exists and tells the user to unlock it instead;
     * otherwise writes salt, nonce, wrapped key, timestamp and the creator's uid in one set
     * without merge.
     */
    public void createPhotoVault(PhotoVault.VaultData data, VaultWriteCallback callback) {
        if (!connected || tripRef == null) { callback.onResult(false, "Connect to the shared trip first."); return; }
        DocumentReference ref = tripRef.collection("privateSettings").document("main");
        ref.get().addOnSuccessListener(doc -> {
            if (doc.exists()) { callback.onResult(false, "A private album already exists. Unlock it with its password."); return; }
            Map<String, Object> m = vaultMap(data);
            m.put("ownerUid", auth.getCurrentUser().getUid());
            ref.set(m)
                .addOnSuccessListener(unused -> callback.onResult(true, null))
                .addOnFailureListener(e -> callback.onResult(false, "Could not create the shared private album."));
        }).addOnFailureListener(e -> callback.onResult(false, "Could not check the shared private album."));
    }

    /**
     * Merges new key material over the existing settings, so ownerUid and any other fields stay;
     * no existence check is made here.
     */
    public void updatePhotoVault(PhotoVault.VaultData data, VaultWriteCallback callback) {
        if (!connected || tripRef == null) { callback.onResult(false, "Connect to the shared trip first."); return; }
        tripRef.collection("privateSettings").document("main").set(vaultMap(data), SetOptions.merge())
            .addOnSuccessListener(unused -> callback.onResult(true, null))
            .addOnFailureListener(e -> callback.onResult(false, "Could not change the private album password."));
    }

    /**
     * Converts the three byte arrays to Blobs and adds a server timestamp; create and update share
     * it, so both write the field names loadPhotoVault reads.
     */
    private Map<String, Object> vaultMap(PhotoVault.VaultData data) {
        Map<String, Object> m = new HashMap<>();
        m.put("salt", Blob.fromBytes(data.salt));
        m.put("nonce", Blob.fromBytes(data.nonce));
        m.put("wrappedKey", Blob.fromBytes(data.wrappedKey));
        m.put("updatedAt", FieldValue.serverTimestamp());
        return m;
    }

    /**
     * One document per user, keyed by uid and replaced whole on each call; updatedAt is device
     * time in milliseconds, which the location listener reads with getLong. A failed write is not
     * reported.
     */
    public void shareLocation(double lat, double lng, String senderName) {
        if (!connected || tripRef == null || auth == null || auth.getCurrentUser() == null) return;
        Map<String, Object> m = new HashMap<>();
        m.put("lat", lat);
        m.put("lng", lng);
        m.put("name", senderName == null ? "Trip member" : senderName);
        m.put("updatedAt", System.currentTimeMillis());
        tripRef.collection("locations").document(auth.getCurrentUser().getUid()).set(m);
    }

    /**
     * Deleting this uid's document removes the user from every member's next location map.
     */
    public void stopSharingLocation() {
        if (!connected || tripRef == null || auth == null || auth.getCurrentUser() == null) return;
        tripRef.collection("locations").document(auth.getCurrentUser().getUid()).delete();
    }

    public boolean isConnected() { return connected; }

    /**
     * Marks the instance disconnected, which turns every write method into a no-op, and detaches
     * all six listeners. tripRef, tripCode and the seen-id sets are left as they are. connect
     * calls this first, so repeated connects do not stack listeners.
     */
    public void close() {
        connected = false;
        if (stateListener != null) stateListener.remove();
        if (photoListener != null) photoListener.remove();
        if (locationListener != null) locationListener.remove();
        if (messageListener != null) messageListener.remove();
        if (ringListener != null) ringListener.remove();
        if (privatePhotoListener != null) privatePhotoListener.remove();
    }

    /**
     * In this class ok is true only for the connected message; every other status is a failure.
     */
    private void report(String message, boolean ok) {
        if (callback != null) callback.onStatus(message, ok);
    }

    /**
     * Android's JSONObject.put removes the key when given null, so JSONObject.NULL is stored to
     * keep every expected key present; put errors, such as a non-finite double, are swallowed.
     */
    private static void putKeepingNull(JSONObject object, String key, Object value) {
        try { object.put(key, value == null ? JSONObject.NULL : value); } catch (JSONException ignored) {}
    }
}
