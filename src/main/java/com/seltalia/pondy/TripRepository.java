/*
 * Stores several trips' data as JSON in one private SharedPreferences file, with one state object
 * per upper-cased trip code and a single active trip whose object is held in memory as state. The
 * constructor loads the per-trip map, folds in the older single-state entry and fills missing
 * fields through normalize. Getters hand out deep copies of the active state's arrays, and setters
 * change the live state and then call save. save writes the active state back into the map and
 * persists the map, the active code and a standalone copy of the state. Every public method is
 * synchronized on the instance, so calls from several threads are serialized.
 */
package com.seltalia.pondy;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Repository for trip state, keyed by trip code; the data lives only in JSON objects and in the
 * preferences file.
 */
public final class TripRepository {
    /**
     * Name of the SharedPreferences file that every key below lives in.
     */
    private static final String PREFS = "govinda_trip";
    /**
     * Holds a copy of only the active trip's state; the constructor reads it as the older
     * single-trip entry.
     */
    private static final String STATE_KEY = "state";
    /**
     * Holds the whole code-to-state map as one JSON string.
     */
    private static final String TRIP_STATES_KEY = "trip_states";
    private static final String ACTIVE_TRIP_KEY = "active_trip_code";
    /**
     * Selected member id, kept outside any trip state, so one choice applies across all trips.
     */
    private static final String CURRENT_MEMBER_KEY = "current_member_id";

    private final SharedPreferences prefs;
    /**
     * Maps each upper-cased trip code to its state object. After save, the active code's entry is
     * the same object as state, not a copy, so edits to state show here at once.
     */
    private JSONObject tripStates = new JSONObject();
    /**
     * Live state of the active trip; replaced wholesale on trip switch, trip creation and remote
     * sync.
     */
    private JSONObject state;
    private String activeTripCode = "PONDY6";

    /**
     * The constructor sets up state and ends with save, so the store is written back in its
     * normalized form on every start.
     */
    public TripRepository(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(STATE_KEY, null);
        String rawTrips = prefs.getString(TRIP_STATES_KEY, null);
        String rawActive = prefs.getString(ACTIVE_TRIP_KEY, null);
        try {
            // A corrupt map string throws here and sends control to the catch block, which starts
            // over from defaults.
            if (rawTrips != null) tripStates = new JSONObject(rawTrips);
            // Fold the legacy single-trip state into the per-trip map.
            if (raw != null) {
                JSONObject legacy = new JSONObject(raw);
                String legacyCode = legacy.optString("tripCode", "PONDY6").toUpperCase(Locale.ROOT);
                // Because save always rewrites STATE_KEY, this entry exists after the first run;
                // the has check stops it from overwriting a newer per-trip copy.
                if (!tripStates.has(legacyCode)) tripStates.put(legacyCode, legacy);
                // The legacy trip becomes active only when no active code was stored.
                if (rawActive == null) rawActive = legacyCode;
            }
            // The stored code is trimmed and upper-cased so it matches map keys, which are always
            // written upper-cased.
            activeTripCode = rawActive == null ? "PONDY6" : rawActive.trim().toUpperCase(Locale.ROOT);
            JSONObject active = tripStates.optJSONObject(activeTripCode);
            // A round trip through toString makes state a separate copy, so normalizing it leaves
            // the parsed map entry untouched until save replaces that entry.
            state = active == null ? createDefaults() : new JSONObject(active.toString());
            // The map key wins over any tripCode inside the stored object.
            put(state, "tripCode", activeTripCode);
            normalize();
        } catch (JSONException ignored) {
            tripStates = new JSONObject();
            activeTripCode = "PONDY6";
            state = createDefaults();
            normalize();
        }
        save();
    }

    /**
     * Returns a deep copy made by serializing and reparsing, so callers cannot change the live
     * state; if that ever fails, a fresh default state is returned.
     */
    public synchronized JSONObject snapshot() {
        try {
            return new JSONObject(state.toString());
        } catch (JSONException e) {
            return createDefaults();
        }
    }

    public synchronized String getTripCode() {
        return activeTripCode;
    }

    /**
     * The default matches the one normalize and createDefaults write, so the value stays the same
     * before and after normalizing.
     */
    public synchronized String getTripTitle() {
        return state.optString("tripTitle", "Govinda To Go – Pondy");
    }

    /**
     * Looks the code up upper-cased and returns that trip's title, or the code as given when it is
     * unknown, or an empty string for null. A stored trip with no title also falls back to the
     * code as given.
     */
    public synchronized String getTripLabel(String code) {
        JSONObject object = tripStates.optJSONObject(code == null ? "" : code.toUpperCase(Locale.ROOT));
        return object == null ? (code == null ? "" : code) : object.optString("tripTitle", code);
    }

    /**
     * Lists the map's keys in the map's own iteration order. After the constructor's save the map
     * always holds the active code, so the fallback covers only an empty map.
     */
    public synchronized JSONArray getTripCodes() {
        JSONArray codes = new JSONArray();
        Iterator<String> codeIterator = tripStates.keys();
        while (codeIterator.hasNext()) {
            codes.put(codeIterator.next());
        }
        if (codes.length() == 0) codes.put(activeTripCode);
        return codes;
    }

    public synchronized void setTripTitle(String title) {
        // A null or blank title becomes "My trip"; anything else is stored trimmed.
        put(state, "tripTitle", title == null || title.trim().isEmpty() ? "My trip" : title.trim());
        save();
    }

    /**
     * Starts a new active trip without copying in the previous state; the previous trip stays in
     * the map as it was at its last save. If the code already exists, save replaces that trip's
     * stored state with the new one.
     */
    public synchronized void createTrip(String code, String title) {
        String cleaned = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        // A null or blank code leaves everything unchanged.
        if (cleaned.isEmpty()) return;
        activeTripCode = cleaned;
        state = createDefaults();
        // An empty route is set before normalize, which only fills in routeStops when the key is
        // missing or not an array, so a created trip starts with no stops.
        put(state, "routeStops", new JSONArray());
        put(state, "tripCode", activeTripCode);
        put(state, "tripTitle", title == null || title.trim().isEmpty() ? "My trip" : title.trim());
        normalize();
        save();
    }

    /**
     * Returns the stored member id if it belongs to the active trip; otherwise it returns the
     * first member's id, or an empty string if there are no members. The fallback "friend_1"
     * matches the first id that defaultMembers makes.
     */
    public synchronized String getCurrentMemberId() {
        String selected = prefs.getString(CURRENT_MEMBER_KEY, "friend_1");
        JSONArray members = state.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member != null && selected.equals(member.optString("id"))) return selected;
        }
        return members == null || members.length() == 0 ? "" : members.optJSONObject(0).optString("id");
    }

    /**
     * Resolves the id the same way as getCurrentMemberId and then finds that member's name. It
     * falls back to a generic label when nothing matches, including the empty-id case.
     */
    public synchronized String getCurrentMemberName() {
        String id = getCurrentMemberId();
        JSONArray members = state.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member != null && id.equals(member.optString("id"))) return member.optString("name", "Trip member");
        }
        return "Trip member";
    }

    /**
     * Falls back to the same default that normalize writes.
     */
    public synchronized int getBudget() {
        return state.optInt("budget", 39000);
    }

    public synchronized boolean isDarkMode() {
        return "dark".equals(getAppearance());
    }

    /**
     * Prefers the appearance string; for state without one, it derives the value from the older
     * darkMode boolean.
     */
    public synchronized String getAppearance() {
        return state.optString("appearance", state.optBoolean("darkMode", false) ? "dark" : "light");
    }

    /**
     * Like the getters below, this returns a deep copy, or an empty array when the key is missing,
     * so callers must use the setters to change anything.
     */
    public synchronized JSONArray getMembers() {
        return copyArray(state.optJSONArray("members"));
    }

    public synchronized JSONArray getExpenses() {
        return copyArray(state.optJSONArray("expenses"));
    }

    public synchronized JSONArray getDays() {
        return copyArray(state.optJSONArray("days"));
    }

    public synchronized JSONArray getPlaces() {
        return copyArray(state.optJSONArray("places"));
    }

    public synchronized JSONArray getPhotos() {
        return copyArray(state.optJSONArray("photos"));
    }

    public synchronized JSONArray getPrivatePhotos() {
        return copyArray(state.optJSONArray("privatePhotos"));
    }

    public synchronized JSONArray getRouteStops() {
        return copyArray(state.optJSONArray("routeStops"));
    }

    /**
     * Joins stop names in route order with " · " and skips non-object entries. For example, stops
     * A, B and C give "A · B · C", and an empty or missing route gives a prompt string instead.
     */
    public synchronized String getRouteLabel() {
        JSONArray stops = state.optJSONArray("routeStops");
        if (stops == null || stops.length() == 0) return "Add places to plan this route";
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < stops.length(); i++) {
            JSONObject stop = stops.optJSONObject(i);
            if (stop == null) continue;
            if (label.length() > 0) label.append(" · ");
            label.append(stop.optString("name"));
        }
        return label.toString();
    }

    /**
     * Appends a stop with a random UUID id, a 60-minute default wait and completed set to false.
     * The name is trimmed, but a name that is blank after trimming is kept as an empty string.
     */
    public synchronized void addRouteStop(String name, double latitude, double longitude) {
        JSONArray stops = state.optJSONArray("routeStops");
        if (stops == null) stops = new JSONArray();
        JSONObject stop = new JSONObject();
        put(stop, "id", UUID.randomUUID().toString());
        put(stop, "name", name == null ? "Stop" : name.trim());
        // put drops a value that JSONObject rejects, such as a NaN or infinite coordinate, so the
        // stop is then stored without that key.
        put(stop, "lat", latitude);
        put(stop, "lon", longitude);
        put(stop, "waitMinutes", 60);
        put(stop, "completed", false);
        stops.put(stop);
        put(state, "routeStops", stops);
        save();
    }

    /**
     * Rebuilds the route without every stop whose id matches; entries that are not objects are
     * also dropped on the way.
     */
    public synchronized void removeRouteStop(String stopId) {
        JSONArray stops = state.optJSONArray("routeStops");
        if (stops == null) return;
        JSONArray kept = new JSONArray();
        for (int i = 0; i < stops.length(); i++) {
            JSONObject stop = stops.optJSONObject(i);
            if (stop != null && !stopId.equals(stop.optString("id"))) kept.put(stop);
        }
        put(state, "routeStops", kept);
        save();
    }

    /**
     * Swaps a stop with the one direction places away; -1 moves it earlier and +1 later. For stops
     * [A, B, C], moving C by -1 gives first 2 and second 1, so the result is [A, C, B].
     */
    public synchronized void moveRouteStop(String stopId, int direction) {
        JSONArray stops = state.optJSONArray("routeStops");
        if (stops == null) return;
        int first = -1;
        for (int i = 0; i < stops.length(); i++) {
            JSONObject stop = stops.optJSONObject(i);
            if (stop != null && stopId.equals(stop.optString("id"))) {
                first = i;
                break;
            }
        }
        int second = first + direction;
        // If the id is not found, or the target falls outside the route, nothing changes and
        // nothing is saved.
        if (first < 0 || second < 0 || second >= stops.length()) return;
        JSONObject firstStop = stops.optJSONObject(first), secondStop = stops.optJSONObject(second);
        if (firstStop == null || secondStop == null) return;
        try {
            stops.put(first, secondStop);
            stops.put(second, firstStop);
        } catch (JSONException ignored) {}
        put(state, "routeStops", stops);
        save();
    }

    /**
     * optJSONArray returns the live array inside state, so changing the stop in place is enough
     * and only save is needed. save runs even when no id matches.
     */
    public synchronized void setRouteStopCompleted(String stopId, boolean completed) {
        JSONArray stops = state.optJSONArray("routeStops");
        if (stops == null) return;
        for (int i = 0; i < stops.length(); i++) {
            JSONObject stop = stops.optJSONObject(i);
            if (stop != null && stopId.equals(stop.optString("id"))) {
                put(stop, "completed", completed);
                break;
            }
        }
        save();
    }

    public synchronized void setRouteStopWait(String stopId, int minutes) {
        JSONArray stops = state.optJSONArray("routeStops");
        if (stops == null) return;
        for (int i = 0; i < stops.length(); i++) {
            JSONObject stop = stops.optJSONObject(i);
            if (stop != null && stopId.equals(stop.optString("id"))) {
                // A negative wait is stored as zero.
                put(stop, "waitMinutes", Math.max(0, minutes));
                break;
            }
        }
        save();
    }

    /**
     * Returns false and adds nothing when a place with the same name already exists, compared
     * without regard to case. Unlike addPlace, the values are stored untrimmed, and mapQuery is
     * name and city joined without trimming.
     */
    public synchronized boolean addSuggestedPlace(String name, String city, String description, double latitude, double longitude) {
        JSONArray places = state.optJSONArray("places");
        if (places == null) places = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            if (place != null && name.equalsIgnoreCase(place.optString("name"))) return false;
        }
        JSONObject place = new JSONObject();
        put(place, "id", UUID.randomUUID().toString());
        put(place, "name", name);
        put(place, "city", city);
        put(place, "description", description);
        put(place, "latitude", latitude);
        put(place, "longitude", longitude);
        put(place, "visited", false);
        put(place, "mapQuery", name + " " + city);
        places.put(place);
        put(state, "places", places);
        save();
        return true;
    }

    /**
     * Matches by id among the private photos only; the shared photos array is checked by hasPhoto.
     */
    public synchronized boolean hasPrivatePhoto(String id) {
        JSONArray photos = state.optJSONArray("privatePhotos");
        if (photos == null) return false;
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.optJSONObject(i);
            if (photo != null && id.equals(photo.optString("id"))) return true;
        }
        return false;
    }

    /**
     * Adds nothing if a private photo with this id already exists. The encrypted file path is
     * stored under the localPath key, and a null nonce or path becomes an empty string.
     */
    public synchronized void addPrivatePhoto(String id, String caption, String owner, String fileName, String mimeType, String nonce, String encryptedPath) {
        if (hasPrivatePhoto(id)) return;
        JSONArray photos = state.optJSONArray("privatePhotos");
        if (photos == null) photos = new JSONArray();
        JSONObject photo = new JSONObject();
        put(photo, "id", id);
        put(photo, "caption", caption == null ? "Private photo" : caption);
        put(photo, "owner", owner == null ? "Trip member" : owner);
        put(photo, "fileName", fileName == null ? "photo" : fileName);
        put(photo, "mimeType", mimeType == null ? "image/jpeg" : mimeType);
        put(photo, "nonce", nonce == null ? "" : nonce);
        put(photo, "localPath", encryptedPath == null ? "" : encryptedPath);
        put(photo, "createdAt", System.currentTimeMillis());
        photos.put(photo);
        put(state, "privatePhotos", photos);
        save();
    }

    /**
     * A negative budget is stored as zero.
     */
    public synchronized void setBudget(int budget) {
        put(state, "budget", Math.max(0, budget));
        save();
    }

    /**
     * Switches the active trip. The current state is parked in the map first, and then a copy of
     * the target's stored state is loaded, or defaults if the code is new. Unlike createTrip, a
     * new code here gets the default catalog route stops.
     */
    public synchronized void setTripCode(String code) {
        String normalized = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        // A blank code, or the code that is already active, is a no-op, so the current state is
        // never overwritten by a reload of itself.
        if (normalized.isEmpty() || normalized.equals(activeTripCode)) return;
        put(tripStates, activeTripCode, state);
        activeTripCode = normalized;
        JSONObject stored = tripStates.optJSONObject(normalized);
        try {
            state = stored == null ? createDefaults() : new JSONObject(stored.toString());
        } catch (JSONException ignored) {
            state = createDefaults();
        }
        put(state, "tripCode", normalized);
        normalize();
        save();
    }

    public synchronized void setCurrentMemberId(String memberId) {
        // Writes straight to preferences rather than through save, and accepts any non-empty id
        // without checking that the member exists; getCurrentMemberId resolves that later.
        if (memberId != null && !memberId.isEmpty()) prefs.edit().putString(CURRENT_MEMBER_KEY, memberId).apply();
    }

    public synchronized void setDarkMode(boolean darkMode) {
        setAppearance(darkMode ? "dark" : "light");
    }

    /**
     * Any value other than "dark" or "system" becomes "light". The darkMode flag is kept in step
     * for code that still reads it, so "system" stores darkMode as false.
     */
    public synchronized void setAppearance(String appearance) {
        appearance = "dark".equals(appearance) || "system".equals(appearance) ? appearance : "light";
        put(state, "appearance", appearance);
        put(state, "darkMode", "dark".equals(appearance));
        save();
    }

    public synchronized void setMemberName(int index, String name) {
        JSONArray members = state.optJSONArray("members");
        if (members == null || index < 0 || index >= members.length()) return;
        JSONObject member = members.optJSONObject(index);
        // A blank name is replaced by a 1-based label, so index 2 becomes "Friend 3". An
        // out-of-range index returns before saving.
        if (member != null) put(member, "name", name == null || name.trim().isEmpty() ? "Friend " + (index + 1) : name.trim());
        save();
    }

    /**
     * Returns the stored member object itself, so later changes by the caller reach state,
     * although they are not persisted until the next save.
     */
    public synchronized JSONObject addMember(String name) {
        JSONArray members = state.optJSONArray("members");
        if (members == null) members = new JSONArray();
        JSONObject member = new JSONObject();
        put(member, "id", UUID.randomUUID().toString());
        // The default label counts existing members; with six members, a new unnamed member
        // becomes "Friend 7".
        put(member, "name", name == null || name.trim().isEmpty() ? "Friend " + (members.length() + 1) : name.trim());
        members.put(member);
        put(state, "members", members);
        save();
        return member;
    }

    /**
     * Records an expense with a random id, an amount clamped to zero or more, and a creation time
     * in epoch milliseconds. Like addMember, it returns the live stored object.
     */
    public synchronized JSONObject addExpense(String title, String category, int amount, String paidBy) {
        JSONArray expenses = state.optJSONArray("expenses");
        if (expenses == null) expenses = new JSONArray();
        JSONObject expense = new JSONObject();
        put(expense, "id", UUID.randomUUID().toString());
        put(expense, "title", title == null || title.trim().isEmpty() ? "Trip expense" : title.trim());
        put(expense, "category", category == null ? "Other" : category);
        put(expense, "amount", Math.max(0, amount));
        put(expense, "payer", paidBy == null ? "Kiran" : paidBy);
        // The display date uses the device's current day in English, as the day number without
        // padding followed by the short month name.
        put(expense, "date", new SimpleDateFormat("d MMM", Locale.ENGLISH).format(new Date()));
        put(expense, "createdAt", System.currentTimeMillis());
        expenses.put(expense);
        put(state, "expenses", expenses);
        save();
        return expense;
    }

    /**
     * Null title or details become empty strings, and both are trimmed. save runs even if the
     * entry at the index is not an object.
     */
    public synchronized void updateDay(int index, String title, String details) {
        JSONArray days = state.optJSONArray("days");
        if (days == null || index < 0 || index >= days.length()) return;
        JSONObject day = days.optJSONObject(index);
        if (day != null) {
            put(day, "title", title == null ? "" : title.trim());
            put(day, "details", details == null ? "" : details.trim());
        }
        save();
    }

    /**
     * Creates a place with placeholder text; a null city becomes the default city. mapQuery is
     * built from the values already stored and then trimmed, so it always reflects the defaults.
     */
    public synchronized JSONObject addPlace(String name, String city) {
        JSONArray places = state.optJSONArray("places");
        if (places == null) places = new JSONArray();
        JSONObject place = new JSONObject();
        put(place, "id", UUID.randomUUID().toString());
        put(place, "name", name == null || name.trim().isEmpty() ? "New place" : name.trim());
        put(place, "city", city == null ? "Pondicherry" : city);
        put(place, "description", "Add a note about this place.");
        put(place, "visited", false);
        put(place, "mapQuery", (place.optString("name") + " " + place.optString("city")).trim());
        places.put(place);
        put(state, "places", places);
        save();
        return place;
    }

    /**
     * Changes the first place with the matching id. A blank name becomes "Place" and a blank city
     * becomes the default city, and mapQuery is rebuilt after both are written so it matches the
     * new values.
     */
    public synchronized void updatePlace(String id, String name, String city, String description) {
        JSONArray places = state.optJSONArray("places");
        if (places == null) return;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            if (place != null && id.equals(place.optString("id"))) {
                put(place, "name", name == null || name.trim().isEmpty() ? "Place" : name.trim());
                put(place, "city", city == null || city.trim().isEmpty() ? "Pondicherry" : city.trim());
                put(place, "description", description == null ? "" : description.trim());
                put(place, "mapQuery", (place.optString("name") + " " + place.optString("city")).trim());
                break;
            }
        }
        save();
    }

    public synchronized void setPlaceVisited(String id, boolean visited) {
        JSONArray places = state.optJSONArray("places");
        if (places == null) return;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            if (place != null && id.equals(place.optString("id"))) {
                put(place, "visited", visited);
                break;
            }
        }
        save();
    }

    /**
     * Links a place to a photo id; a null id is stored as an empty string rather than removing the
     * link.
     */
    public synchronized void setPlacePhotoId(String placeId, String photoId) {
        JSONArray places = state.optJSONArray("places");
        if (places == null) return;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            if (place != null && placeId.equals(place.optString("id"))) {
                put(place, "photoId", photoId == null ? "" : photoId);
                break;
            }
        }
        save();
    }

    public synchronized boolean hasPhoto(String id) {
        JSONArray photos = state.optJSONArray("photos");
        if (photos == null) return false;
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.optJSONObject(i);
            if (photo != null && id.equals(photo.optString("id"))) return true;
        }
        return false;
    }

    public synchronized void addPhoto(String id, String caption, String owner, String localPath) {
        addPhoto(id, caption, owner, localPath, "photo.jpg", "image/jpeg");
    }

    /**
     * Adds nothing when a shared photo with this id exists. A null argument falls back to a
     * default caption, owner, empty path, file name or JPEG type.
     */
    public synchronized void addPhoto(String id, String caption, String owner, String localPath, String fileName, String contentType) {
        JSONArray photos = state.optJSONArray("photos");
        if (photos == null) photos = new JSONArray();
        if (hasPhoto(id)) return;
        JSONObject photo = new JSONObject();
        put(photo, "id", id);
        put(photo, "caption", caption == null ? "Trip photo" : caption);
        put(photo, "owner", owner == null ? "Kiran" : owner);
        put(photo, "localPath", localPath == null ? "" : localPath);
        put(photo, "fileName", fileName == null ? "photo.jpg" : fileName);
        put(photo, "mimeType", contentType == null ? "image/jpeg" : contentType);
        put(photo, "createdAt", System.currentTimeMillis());
        photos.put(photo);
        put(state, "photos", photos);
        save();
    }

    /**
     * Unlike the other setters, this saves only when a matching photo is found.
     */
    public synchronized void setPhotoLocalPath(String id, String localPath) {
        JSONArray photos = state.optJSONArray("photos");
        if (photos == null) return;
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.optJSONObject(i);
            if (photo != null && id.equals(photo.optString("id"))) {
                put(photo, "localPath", localPath == null ? "" : localPath);
                save();
                return;
            }
        }
    }

    /**
     * Replaces the whole state with a copy of the remote one but keeps device-local data: the
     * appearance settings and both photo arrays are read from the old state before the swap and
     * written back after it.
     */
    public synchronized void applyRemoteState(JSONObject remoteState) {
        if (remoteState == null) return;
        boolean dark = state.optBoolean("darkMode", false);
        String appearance = state.optString("appearance", dark ? "dark" : "light");
        String oldCode = state.optString("tripCode", "PONDY6");
        JSONArray localPhotos = copyArray(state.optJSONArray("photos"));
        JSONArray privatePhotos = copyArray(state.optJSONArray("privatePhotos"));
        try {
            // If the remote object cannot be reparsed, the method returns with the old state left
            // intact and nothing saved.
            state = new JSONObject(remoteState.toString());
        } catch (JSONException ignored) {
            return;
        }
        put(state, "darkMode", dark);
        put(state, "appearance", appearance);
        put(state, "photos", localPhotos);
        put(state, "privatePhotos", privatePhotos);
        // The old code fills in only a missing or empty remote tripCode; save then sets it to the
        // active code in any case.
        if (state.optString("tripCode", "").isEmpty()) put(state, "tripCode", oldCode);
        normalize();
        save();
    }

    /**
     * Fills in every missing key and replaces any of the list keys whose value is not an array.
     * Members, days and places are also refilled with defaults when empty, but an empty routeStops
     * is kept, which is what lets a trip have no route.
     */
    private void normalize() {
        if (!state.has("tripCode")) put(state, "tripCode", activeTripCode);
        if (!state.has("tripTitle")) put(state, "tripTitle", "Govinda To Go – Pondy");
        if (!state.has("budget")) put(state, "budget", 39000);
        if (!state.has("appearance")) put(state, "appearance", state.optBoolean("darkMode", false) ? "dark" : "light");
        if (!state.has("members") || !(state.opt("members") instanceof JSONArray)) put(state, "members", new JSONArray());
        if (!state.has("expenses") || !(state.opt("expenses") instanceof JSONArray)) put(state, "expenses", new JSONArray());
        if (!state.has("days") || !(state.opt("days") instanceof JSONArray)) put(state, "days", defaultDays());
        if (!state.has("places") || !(state.opt("places") instanceof JSONArray)) put(state, "places", defaultPlaces());
        if (!state.has("photos") || !(state.opt("photos") instanceof JSONArray)) put(state, "photos", new JSONArray());
        if (!state.has("privatePhotos") || !(state.opt("privatePhotos") instanceof JSONArray)) put(state, "privatePhotos", new JSONArray());
        if (!state.has("routeStops") || !(state.opt("routeStops") instanceof JSONArray)) put(state, "routeStops", TripDestinationCatalog.pondyDefaults());
        // The earlier lines guarantee that members, days and places are arrays here, so these
        // length calls cannot see null.
        if (state.optJSONArray("members").length() == 0) put(state, "members", defaultMembers());
        if (state.optJSONArray("days").length() == 0) put(state, "days", defaultDays());
        if (state.optJSONArray("places").length() == 0) put(state, "places", defaultPlaces());
    }

    /**
     * Sets the state's tripCode to the active code and stores state in the map by reference, so a
     * trip's stored tripCode always equals its key. apply() writes in the background, and all
     * three keys go in one edit so they are persisted together.
     */
    private void save() {
        put(state, "tripCode", activeTripCode);
        put(tripStates, activeTripCode, state);
        prefs.edit()
                .putString(STATE_KEY, state.toString())
                .putString(TRIP_STATES_KEY, tripStates.toString())
                .putString(ACTIVE_TRIP_KEY, activeTripCode)
                .apply();
    }

    /**
     * Makes a deep copy through a string round trip; null or an unparsable array gives an empty
     * array.
     */
    private static JSONArray copyArray(JSONArray array) {
        try {
            return array == null ? new JSONArray() : new JSONArray(array.toString());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Builds a complete state for a new trip, with every key that normalize checks, including the
     * catalog's default route stops.
     */
    private static JSONObject createDefaults() {
        JSONObject object = new JSONObject();
        put(object, "tripCode", "PONDY6");
        put(object, "tripTitle", "Govinda To Go – Pondy");
        put(object, "budget", 39000);
        put(object, "darkMode", false);
        put(object, "appearance", "light");
        put(object, "members", defaultMembers());
        put(object, "expenses", new JSONArray());
        put(object, "days", defaultDays());
        put(object, "places", defaultPlaces());
        put(object, "photos", new JSONArray());
        put(object, "privatePhotos", new JSONArray());
        put(object, "routeStops", TripDestinationCatalog.pondyDefaults());
        return object;
    }

    /**
     * Six members with fixed ids friend_1 to friend_6, so the stored default member id matches the
     * first of them.
     */
    private static JSONArray defaultMembers() {
        JSONArray members = new JSONArray();
        String[] names = new String[]{"Kiran", "Friend 2", "Friend 3", "Friend 4", "Friend 5", "Friend 6"};
        for (int i = 0; i < names.length; i++) {
            JSONObject object = new JSONObject();
            put(object, "id", "friend_" + (i + 1));
            put(object, "name", names[i]);
            members.put(object);
        }
        return members;
    }

    /**
     * One object per row with ids day_1 to day_8, in row order, carrying the row's date label,
     * title and details.
     */
    private static JSONArray defaultDays() {
        JSONArray days = new JSONArray();
        String[][] rows = new String[][]{
                new String[]{"15 DEC", "Hyderabad to Tirupati", "Board our train at Secunderabad at 11:40 AM.\nTravel overnight."},
                new String[]{"16 DEC", "Tirupati", "Reach Tirupati at 1:25 AM.\nFreshen up.\nGo to Alipiri.\nWalk up the steps to Tirumala.\nGet available darshan tokens and visit Lord Balaji.\nDarshan time depends on the queue."},
                new String[]{"17 DEC", "Tirupati to Arunachalam", "Finish darshan if it takes longer.\nVisit nearby temples if we have time.\nTravel to Arunachalam by government bus at night if available."},
                new String[]{"18 DEC", "Arunachalam", "Add the group's plan for Arunachalam."},
                new String[]{"19 DEC", "Arunachalam to Pondicherry", "Add travel and arrival details."},
                new String[]{"20 DEC", "Pondicherry", "Add the group's plan for Pondicherry."},
                new String[]{"21 DEC", "Pondicherry", "Add the group's plan for Pondicherry."},
                new String[]{"22 DEC", "Return journey", "Add the return train or bus details."},
        };
        for (int i = 0; i < rows.length; i++) {
            JSONObject object = new JSONObject();
            put(object, "id", "day_" + (i + 1));
            put(object, "date", rows[i][0]);
            put(object, "title", rows[i][1]);
            put(object, "details", rows[i][2]);
            days.put(object);
        }
        return days;
    }

    /**
     * Ids place_1 onward follow row order; mapQuery joins name and city with one space, the same
     * way addPlace builds it.
     */
    private static JSONArray defaultPlaces() {
        JSONArray places = new JSONArray();
        String[][] rows = new String[][]{
                new String[]{"Sri Venkateswara Temple", "Tirupati", "The main temple of Lord Balaji on Tirumala hill. We walk up from Alipiri for darshan."},
                new String[]{"Sri Varaha Swamy Temple", "Tirupati", "A historic temple near the Swami Pushkarini at Tirumala."},
                new String[]{"Kapila Theertham", "Tirupati", "A temple and waterfall at the foot of Tirumala."},
                new String[]{"Sri Padmavathi Ammavari Temple", "Tirupati", "A major temple at Tiruchanur."},
                new String[]{"Govindaraja Swamy Temple", "Tirupati", "A historic temple in central Tirupati."},
                new String[]{"ISKCON Tirupati", "Tirupati", "A peaceful hilltop temple complex."},
                new String[]{"Akasa Ganga", "Tirupati", "A sacred waterfall in the Tirumala hills."},
                new String[]{"Papavinasam", "Tirupati", "A scenic holy water site in Tirumala."},
                new String[]{"Srivari Padalu", "Tirupati", "A viewpoint and sacred footprint site on the hill."},
                new String[]{"Chandragiri Fort", "Tirupati", "A historic fort and palace near Tirupati."},
                new String[]{"Arunachaleswarar Temple", "Arunachalam", "The great Shiva temple at the foot of Arunachala hill."},
                new String[]{"Arunachala Hill", "Arunachalam", "A sacred hill; check local access and trail conditions before walking."},
                new String[]{"Virupaksha Cave", "Arunachalam", "A cave on Arunachala associated with Ramana Maharshi."},
                new String[]{"Skandashramam", "Arunachalam", "A hillside ashram reached by a walking path."},
                new String[]{"Sri Ramanasramam", "Arunachalam", "The ashram of Ramana Maharshi."},
                new String[]{"Sathanur Dam", "Arunachalam", "A reservoir and garden area outside Tiruvannamalai."},
                new String[]{"Promenade Beach", "Pondicherry", "A seaside promenade along the Bay of Bengal."},
                new String[]{"White Town", "Pondicherry", "A heritage quarter known for its streets and architecture."},
                new String[]{"Sri Aurobindo Ashram", "Pondicherry", "A spiritual community in the heart of the city."},
                new String[]{"Manakula Vinayagar Temple", "Pondicherry", "A well-known temple near White Town."},
                new String[]{"Paradise Beach", "Pondicherry", "A beach reached by boat from Chunnambar."},
                new String[]{"Auroville", "Pondicherry", "An international township north of the city."},
                new String[]{"Chunnambar Boat House", "Pondicherry", "A backwater boat launch for Paradise Beach."},
        };
        for (int i = 0; i < rows.length; i++) {
            JSONObject object = new JSONObject();
            put(object, "id", "place_" + (i + 1));
            put(object, "name", rows[i][0]);
            put(object, "city", rows[i][1]);
            put(object, "description", rows[i][2]);
            put(object, "mapQuery", rows[i][0] + " " + rows[i][1]);
            put(object, "visited", false);
            places.put(object);
        }
        return places;
    }

    /**
     * Every write in this class goes through here. A value that JSONObject rejects, such as a
     * non-finite number, is dropped without an error, and the object keeps its previous value for
     * that key.
     */
    private static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (JSONException ignored) {}
    }
}
