/*
 * Builds the launcher screen in code inside three containers from the layout, keeping a
 * TripRepository for the trip stored on the phone and a FirebaseSync for the shared copy. Create
 * and Join both write the typed code into the repository, redraw, then call sync.connect with the
 * trip title, the signed-in name and a repository snapshot. What the shared trip sends comes back
 * through the Callback methods: state is applied to the repository and redrawn, messages become
 * chat text, photos are written to private files before being recorded, and locations are only
 * kept as JSON to hand to the map screen.
 */
package com.seltalia.pondy;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: shows the active trip, signs in with Google, creates or joins a shared trip by
 * code and opens the route map. Everything the shared trip sends comes back through Callback.
 */
public final class MainActivity extends Activity implements FirebaseSync.Callback {
  private TripRepository repository;
  private FirebaseSync sync;
  private TextView title, code, status, route, chat;
  private EditText nameField, codeField;
  private Button signIn;
  /**
   * Starts as an empty JSON object, so opening the map before any location arrives passes "{}"
   * rather than null; only onRemoteLocations replaces it.
   */
  private String locationsJson = "{}";
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    setContentView(R.layout.activity_main);
    repository = new TripRepository(this);
    // The activity is both the context and the Callback, so every remote update lands in the
    // methods below.
    sync = new FirebaseSync(this, this);
    findViewById(R.id.appRoot).setBackgroundColor(Color.rgb(246,248,250));
    LinearLayout header = findViewById(R.id.headerContainer);
    header.setPadding(dp(18), dp(12), dp(18), dp(8));
    title = text(header, 20, Color.rgb(26,36,49));
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    code = text(header, 14, Color.rgb(113,128,140));
    LinearLayout content = findViewById(R.id.contentContainer);
    content.setPadding(dp(18), dp(8), dp(18), dp(8));
    // Children are added in this order, so content holds name field, code field, Create, Join,
    // status, route and chat at indexes 0 to 6, and nav holds sign-in then Route map;
    // MainActivityTest finds views by these indexes, so reordering breaks it.
    nameField = field(content, R.string.trip_name);
    codeField = field(content, R.string.trip_code);
    button(content, "Create trip", v -> createTrip());
    button(content, "Join trip", v -> joinTrip());
    status = text(content, 14, Color.rgb(32,127,131));
    route = text(content, 15, Color.rgb(26,36,49));
    chat = text(content, 14, Color.rgb(113,128,140));
    LinearLayout nav = findViewById(R.id.bottomNavigation);
    // The label is left empty here because refresh() sets it from the sign-in state.
    signIn = button(nav, "", v -> toggleSignIn());
    button(nav, "Route map", v -> openMap());
    // Must run after every view above exists, since it writes the title, code, route and sign-in
    // label.
    refresh();
  }
  @Override protected void onDestroy() {
    sync.close();
    super.onDestroy();
  }
  private void createTrip() {
    // Only surrounding spaces are removed here; an empty result stops before anything is stored or
    // sent.
    String c = codeField.getText().toString().trim();
    if (c.isEmpty()) { onStatus("Enter a trip code first.", false); return; }
    // The code and name are stored locally first, so the refresh inside connect already shows
    // them.
    repository.createTrip(c, nameField.getText().toString());
    connect(c, true);
  }
  private void joinTrip() {
    String c = codeField.getText().toString().trim();
    if (c.isEmpty()) { onStatus("Enter the trip code you were given.", false); return; }
    // Joining stores only the code; the title stays as it was until remote state replaces it.
    repository.setTripCode(c);
    connect(c, false);
  }
  private void connect(String c, boolean create) {
    // Redraws before connecting, so the header shows the new code even if the connection then
    // fails.
    refresh();
    sync.connect(c, repository.getTripTitle(), sync.getSignedInName(), repository.snapshot(), create);
  }
  private void toggleSignIn() {
    if (!sync.isAuthenticated()) {
      // The result arrives later through the lambda, which shows the message coloured by success
      // and then refreshes so the button reads "Sign out".
      sync.signInWithGoogle(this, (ok, message) -> { onStatus(message, ok); refresh(); });
      return;
    }
    sync.signOut();
    onStatus("Signed out.", true);
    refresh();
  }
  private void openMap() {
    // The map gets a copy of the last locations received; locations that arrive after it opens do
    // not reach it from here.
    startActivity(new Intent(this, TripMapActivity.class)
      .putExtra("tripTitle", repository.getTripTitle())
      .putExtra("routeStopsJson", repository.getRouteStops().toString())
      .putExtra("locationsJson", locationsJson));
  }
  private void refresh() {
    title.setText(repository.getTripTitle());
    code.setText("Trip code " + repository.getTripCode());
    route.setText(repository.getRouteLabel());
    signIn.setText(sync.isAuthenticated() ? "Sign out" : "Sign in with Google");
  }
  @Override public void onStatus(String message, boolean ok) {
    status.setText(message);
    // Success is shown in the same teal as the buttons, failure in red.
    status.setTextColor(ok ? Color.rgb(32,127,131) : Color.rgb(178,55,45));
  }
  @Override public void onRemoteState(JSONObject state) {
    repository.applyRemoteState(state);
    refresh();
  }
  @Override public void onRemoteLocations(JSONObject locationsByUid) {
    // Only stored for the next openMap call; nothing on this screen is redrawn.
    locationsJson = locationsByUid.toString();
  }
  @Override public void onRemoteMessages(JSONArray messages) {
    StringBuilder s = new StringBuilder();
    // Non-object entries are skipped, and each message becomes one "sender: text" line; trim drops
    // the final newline, and an empty array clears the chat.
    for (int i = 0; i < messages.length(); i++) {
      JSONObject m = messages.optJSONObject(i);
      if (m != null) s.append(m.optString("sender")).append(": ").append(m.optString("text")).append('\n');
    }
    chat.setText(s.toString().trim());
  }
  @Override public void onRemotePhoto(String id, String caption, String owner, String placeId, String fileName, String mimeType, byte[] imageBytes) {
    // If the bytes cannot be written, save has already shown an error and the photo is not
    // recorded in the repository.
    File file = save(id, imageBytes);
    if (file == null) return;
    repository.addPhoto(id, caption, owner, file.getPath(), fileName, mimeType);
    // A null or empty placeId leaves the photo unattached to any place.
    if (placeId != null && !placeId.isEmpty()) repository.setPlacePhotoId(placeId, id);
  }
  @Override public void onRemotePrivatePhoto(String id, String caption, String owner, String fileName, String mimeType, byte[] nonce, byte[] encryptedImage) {
    // Kept encrypted, as received; the nonce is needed to decrypt it with the album's key.
    File file = save("private-" + id, encryptedImage);
    // The nonce is stored as a Base64 string without line breaks so it fits in the repository's
    // JSON; the "private-" file name keeps it apart from a group photo with the same id.
    if (file != null) repository.addPrivatePhoto(id, caption, owner, fileName, mimeType, Base64.encodeToString(nonce, Base64.NO_WRAP), file.getPath());
  }
  @Override public void onRemoteRing(String sender) {
    Toast.makeText(this, sender + " is ringing the group.", Toast.LENGTH_LONG).show();
  }
  private File save(String name, byte[] bytes) {
    // Files go in the app's internal files directory, and a second photo with the same name
    // overwrites the first.
    File file = new File(getFilesDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
      return file;
    } catch (IOException e) {
      onStatus("A shared photo could not be saved on this phone.", false);
      return null;
    }
  }
  private TextView text(LinearLayout parent, int size, int color) {
    TextView t = new TextView(this);
    t.setTextSize(size);
    t.setTextColor(color);
    t.setPadding(0, dp(4), 0, dp(4));
    parent.addView(t, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
    return t;
  }
  private EditText field(LinearLayout parent, int hint) {
    EditText e = new EditText(this);
    e.setHint(hint);
    e.setSingleLine(true);
    parent.addView(e, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
    return e;
  }
  private Button button(LinearLayout parent, String label, View.OnClickListener click) {
    Button go = new Button(this);
    go.setText(label);
    go.setAllCaps(false);
    go.setTextColor(Color.WHITE);
    go.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.rgb(32,127,131)));
    go.setOnClickListener(click);
    // In a horizontal row each button gets zero width and weight 1, so buttons share the row
    // equally; in a vertical container each takes the full width. Both are 50 dp tall.
    boolean row = parent.getOrientation() == LinearLayout.HORIZONTAL;
    parent.addView(go, row ? new LinearLayout.LayoutParams(0,dp(50),1) : new LinearLayout.LayoutParams(MATCH_PARENT,dp(50)));
    return go;
  }
  /**
   * Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 is 7.5, which
   * becomes 8.
   */
  private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
}
