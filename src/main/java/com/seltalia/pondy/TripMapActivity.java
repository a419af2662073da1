/*
 * Shows a trip's stops on an embedded map and hands the route to an external directions app.
 * onCreate reads a title, a JSON array of stops, a JSON object of shared locations and an optional
 * start coordinate from the intent, then stacks a header, a note, a directions button and a
 * WebView. The WebView loads a page built by html, which draws the map with Leaflet and asks the
 * public OSRM router for a driving estimate. The stops and start fields are set once in onCreate
 * and read later by both html and openNavigation.
 */
package com.seltalia.pondy;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TripMapActivity extends Activity {
  /**
   * Starts empty, so a missing or malformed stops extra makes openNavigation return early and
   * leaves the page with no stop markers.
   */
  private JSONArray stops = new JSONArray();
  /**
   * Boxed so that null means no start position was passed; onCreate sets startLat and startLon
   * together or not at all.
   */
  private Double startLat;
  private Double startLon;
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    String title = getIntent().getStringExtra("tripTitle");
    if (title == null || title.trim().isEmpty()) title = "Trip route";
    String stopsJson = getIntent().getStringExtra("routeStopsJson");
    String locationsJson = getIntent().getStringExtra("locationsJson");
    // Parse failures are swallowed and the empty array is kept.
    try { if (stopsJson != null) stops = new JSONArray(stopsJson); } catch (Exception ignored) {}
    // An empty object gives the page's live-location loop nothing to iterate.
    if (locationsJson == null) locationsJson = "{}";
    if (getIntent().hasExtra("startLat") && getIntent().hasExtra("startLon")) {
      startLat = getIntent().getDoubleExtra("startLat", 0);
      startLon = getIntent().getDoubleExtra("startLon", 0);
    }
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(246,248,250));
    TextView head = new TextView(this);
    head.setText(title + " · Route map");
    head.setTextColor(Color.rgb(26,36,49));
    head.setTextSize(20);
    head.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    head.setPadding(dp(18), dp(12), dp(18), dp(4));
    root.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
    TextView note = new TextView(this);
    note.setText("Driving estimate plus planned stop waits. It does not include live traffic. Friends appear only while location sharing is on.");
    note.setTextColor(Color.rgb(113,128,140));
    note.setTextSize(13);
    note.setPadding(dp(18), 0, dp(18), dp(8));
    root.addView(note, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
    Button go = new Button(this);
    go.setText("Open turn-by-turn directions");
    go.setAllCaps(false);
    go.setTextColor(Color.WHITE);
    go.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.rgb(32,127,131)));
    root.addView(go, new LinearLayout.LayoutParams(MATCH_PARENT,dp(50)));
    go.setOnClickListener(v -> openNavigation());
    WebView web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setUserAgentString("SeltaLia/1.2 Android in-app map");
    web.setWebViewClient(new WebViewClient());
    // A height of zero with weight 1 makes the WebView take whatever height the header, note and
    // button leave.
    root.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
    setContentView(root);
    // The page pulls Leaflet, map tiles and the route from the network, so without connectivity
    // the map stays blank.
    web.loadDataWithBaseURL("https://appassets.androidplatform.net/assets/", html(locationsJson), "text/html", "UTF-8", null);
  }
  /**
   * Builds the page. The script normalises each stop. With a start position, completed stops are
   * left out of the route and the current location is put first. Without one, every stop is
   * routed. Each stop with finite coordinates gets a marker labelled by its 1-based index. A
   * shared location is shown only if its updatedAt is within 600000 ms, which is ten minutes. A
   * dashed straight line is drawn first. It is replaced by the OSRM road geometry, whose lon,lat
   * pairs are swapped to lat,lon. If the fetch fails, the dashed line stays.
   */
  private String html(String locationsJson) {
    // JSON payloads are embedded base64-encoded so they cannot break out of the script string literals.
    String locB64 = Base64.encodeToString(locationsJson.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    String stopsB64 = Base64.encodeToString(stops.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    // The start position is written straight into the script as an object literal. The string null
    // makes current falsy in the script.
    String start = startLat == null ? "null" : "{name:'Your current location',lat:" + startLat + ",lon:" + startLon + "}";
    // The summary adds driving minutes to the waits of the routed stops only. For example, 95
    // driving minutes plus waits of 20 and 25 gives 140, which timeLabel shows as 2 hr 20 min. A
    // value under an hour shows minutes alone.
    return "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1'>"
      + "<link rel='stylesheet' href='https://unpkg.com/leaflet@1.9.4/dist/leaflet.css'><style>html,body,#map{height:100%;margin:0;font:14px Arial,sans-serif}"
      + ".car{font-size:25px;text-shadow:0 1px 2px #fff}.summary{position:absolute;z-index:1000;top:10px;left:10px;right:10px;background:#fff;padding:12px 14px;border-radius:15px;box-shadow:0 2px 12px #0003;color:#24313d;font-weight:600;line-height:1.5}</style></head><body>"
      + "<div id='map'></div><div class='summary' id='summary'>Preparing route…</div><script src='https://unpkg.com/leaflet@1.9.4/dist/leaflet.js'></script><script>"
      + "const chosen=JSON.parse(decodeURIComponent(escape(atob('" + stopsB64 + "'))));const live=JSON.parse(decodeURIComponent(escape(atob('" + locB64 + "'))));const current=" + start + ";"
      + "const allStops=chosen.map(s=>({name:String(s.name||'Stop'),lat:Number(s.lat),lon:Number(s.lon),wait:Number(s.waitMinutes||0),done:!!s.completed}));const stops=current?allStops.filter(s=>!s.done):allStops;const drive=current?[current,...stops]:allStops;const map=L.map('map').setView([22.5,78.9],5);"
      + "L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',{maxZoom:19,attribution:'© OpenStreetMap contributors'}).addTo(map);const coords=drive.filter(s=>Number.isFinite(s.lat)&&Number.isFinite(s.lon)).map(s=>[s.lat,s.lon]);const summary=document.getElementById('summary');"
      + "function popup(text){const e=document.createElement('div');e.textContent=text;return e;}let line=null;const carIcon=L.divIcon({className:'car',html:'🚗',iconSize:[30,30],iconAnchor:[15,15]});allStops.forEach((s,i)=>{if(!Number.isFinite(s.lat)||!Number.isFinite(s.lon))return;const label=(s.done?'✓ Completed · ':'Upcoming · ')+(i+1)+'. '+s.name;L.marker([s.lat,s.lon]).addTo(map).bindPopup(popup(label));});"
      + "Object.keys(live).forEach(id=>{const p=live[id];if(!p||typeof p.lat!=='number'||typeof p.lng!=='number'||Date.now()-(p.updatedAt||0)>600000)return;L.marker([p.lat,p.lng]).addTo(map).bindPopup(popup((p.name||'Trip member')+' · sharing live location'));});"
      + "const wait=stops.reduce((n,s)=>n+s.wait,0),completed=allStops.filter(s=>s.done).length,upcoming=allStops.length-completed;function timeLabel(min){min=Math.round(min);const h=Math.floor(min/60),m=min%60;return h?h+' hr '+m+' min':m+' min';}"
      + "function showEstimate(km,min){const total=min+wait;const eta=new Date(Date.now()+total*60000);summary.textContent=Math.round(km)+' km · '+timeLabel(min)+' driving + '+timeLabel(wait)+' planned waits · '+timeLabel(total)+' estimated · '+completed+' completed · '+upcoming+' upcoming · arrival about '+eta.toLocaleTimeString([], {hour:'numeric',minute:'2-digit'});}"
      + "if(coords.length<2){summary.textContent='Add at least two route stops to calculate driving distance and time.';}else{line=L.polyline(coords,{color:'#207f83',weight:5,dashArray:'8 6'}).addTo(map);map.fitBounds(L.latLngBounds(coords),{padding:[28,28]});summary.textContent='Calculating road distance and time…';const q=drive.map(s=>s.lon+','+s.lat).join(';');fetch('https://router.project-osrm.org/route/v1/driving/'+q+'?overview=full&geometries=geojson').then(r=>r.json()).then(data=>{if(!data.routes||!data.routes.length)throw new Error('No route');const r=data.routes[0];const path=r.geometry.coordinates.map(p=>[p[1],p[0]]);map.removeLayer(line);line=L.polyline(path,{color:'#207f83',weight:5,opacity:.9}).addTo(map);L.marker(path[Math.floor(path.length/3)],{icon:carIcon}).addTo(map).bindPopup('Driving route');map.fitBounds(L.latLngBounds(path),{padding:[28,28]});showEstimate(r.distance/1000,r.duration/60);}).catch(()=>{summary.textContent='Road routing is temporarily unavailable. Showing the direct line; no driving estimate is available.';});}"
      + "</script></body></html>";
  }
  /**
   * Requires at least two stops even when a start position exists. The origin is the start
   * position or else the first stop, and the destination is always the last stop.
   */
  private void openNavigation() {
    if (stops.length() < 2) return;
    JSONObject first = stops.optJSONObject(0), last = stops.optJSONObject(stops.length() - 1);
    if (first == null || last == null) return;
    String origin = startLat == null ? first.optDouble("lat") + "," + first.optDouble("lon") : startLat + "," + startLon;
    Uri.Builder b = Uri.parse("https://www.google.com/maps/dir/").buildUpon()
      .appendQueryParameter("api", "1")
      .appendQueryParameter("origin", origin)
      .appendQueryParameter("destination", last.optDouble("lat") + "," + last.optDouble("lon"))
      .appendQueryParameter("travelmode", "driving");
    // From a current location the first stop is a waypoint too.
    int from = startLat == null ? 1 : 0;
    // Waypoints are added only when some stop lies between from and the last index. For example,
    // three stops and no start position give from 1, so only index 1 becomes a waypoint.
    if (stops.length() > from + 1) {
      StringBuilder w = new StringBuilder();
      // At most eight stops become waypoints: indexes 1 to 8, or 0 to 7 from a current location.
      // With 12 stops and no current location, indexes 9 and 10 are dropped and index 11 is the
      // destination.
      for (int i = from; i < stops.length() - 1 && i < from + 8; i++) {
        JSONObject s = stops.optJSONObject(i);
        // Null entries are skipped, and the pipe separator goes only between written waypoints.
        if (s != null) {
          if (w.length() > 0) w.append('|');
          w.append(s.optDouble("lat")).append(',').append(s.optDouble("lon"));
        }
      }
      if (w.length() > 0) b.appendQueryParameter("waypoints", w.toString());
    }
    // Viewing an https URI throws if no activity can handle it, which sends the code to the
    // fallback.
    try { startActivity(new Intent(Intent.ACTION_VIEW, b.build())); }
    catch (Exception e) {
      // The fallback carries only the origin and destination, not the waypoints. It
      // percent-encodes each comma as %2C and joins the two points with %3B. If this launch also
      // fails, the button silently does nothing.
      Uri fallback = Uri.parse("https://www.openstreetmap.org/directions?engine=fossgis_osrm_car&route=" +
        (origin.replace(",", "%2C") + "%3B" + (last.optDouble("lat") + "," + last.optDouble("lon")).replace(",", "%2C")));
      try { startActivity(new Intent(Intent.ACTION_VIEW, fallback)); } catch (Exception ignored) {}
    }
  }
  /**
   * Converts dp to pixels and rounds to the nearest whole pixel. For example, at density 2.75,
   * dp(18) is 49.5 plus 0.5, which truncates to 50.
   */
  private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
}
