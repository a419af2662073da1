/*
 * Holds a fixed table of named places with coordinates, and offers lookups over it for a trip
 * planner. names lists the table in order, find matches one name case-insensitively, pondyDefaults
 * builds a four-stop JSON itinerary, and suggestions maps free text to sightseeing points by
 * substring tests. The table and suggestion lists are built in code, and no method changes them.
 */
package com.seltalia.pondy;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Starter places for the planner. */
public final class TripDestinationCatalog {
    /**
     * Order matters: names returns this order and find returns the first match. "Kerala · Kochi"
     * and "Kochi" share coordinates but differ in name, so find can reach each one.
     */
    private static final Destination[] DESTINATIONS = {
        new Destination("Secunderabad", 17.43990, 78.49830),
        new Destination("Hyderabad", 17.38500, 78.48670),
        new Destination("Tirupati", 13.62880, 79.41920),
        new Destination("Tiruvannamalai", 12.22530, 79.07470),
        new Destination("Pondicherry", 11.94160, 79.80830),
        new Destination("Chennai", 13.08270, 80.27070),
        new Destination("Goa · Panaji", 15.49090, 73.82780),
        new Destination("Delhi", 28.61390, 77.20900),
        new Destination("Kerala · Kochi", 9.93120, 76.26730),
        new Destination("Munnar", 10.08890, 77.05950),
        new Destination("Alappuzha", 9.49810, 76.33880),
        new Destination("Thiruvananthapuram", 8.52410, 76.93660),
        new Destination("Mumbai", 19.07600, 72.87770),
        new Destination("Pune", 18.52040, 73.85670),
        new Destination("Bengaluru", 12.97160, 77.59460),
        new Destination("Mysuru", 12.29580, 76.63940),
        new Destination("Ooty", 11.41020, 76.69500),
        new Destination("Coimbatore", 11.01680, 76.95580),
        new Destination("Jaipur", 26.91240, 75.78730),
        new Destination("Agra", 27.17670, 78.00810),
        new Destination("Varanasi", 25.31760, 82.97390),
        new Destination("Amritsar", 31.63400, 74.87230),
        new Destination("Rishikesh", 30.08690, 78.26760),
        new Destination("Udaipur", 24.58540, 73.71250),
        new Destination("Kochi", 9.93120, 76.26730),
        new Destination("Kozhikode", 11.25880, 75.78040)
    };

    private TripDestinationCatalog() {
    }

    /**
     * Builds a new array on each call, so a caller editing the result does not change the table.
     */
    public static String[] names() {
        String[] result = new String[DESTINATIONS.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = DESTINATIONS[i].name;
        }
        return result;
    }

    /**
     * Whole-name match only: "  pondicherry " finds Pondicherry, but "Pondi" returns null, as do
     * null input and unknown names.
     */
    public static Destination find(String name) {
        if (name == null) {
            return null;
        }
        // Trims only the query; Locale.ROOT keeps lowercasing independent of the device locale,
        // such as the Turkish dotted i.
        String query = name.trim().toLowerCase(Locale.ROOT);
        for (Destination destination : DESTINATIONS) {
            if (destination.name.toLowerCase(Locale.ROOT).equals(query)) {
                return destination;
            }
        }
        return null;
    }

    /**
     * Each call makes new stop ids. The waits are 120 + 240 + 180 + 360 = 900 minutes in all, and
     * the coordinates repeat the table values by hand.
     */
    public static JSONArray pondyDefaults() {
        JSONArray result = new JSONArray();
        addStop(result, "Secunderabad", 17.43990, 78.49830, 120);
        addStop(result, "Tirupati", 13.62880, 79.41920, 240);
        addStop(result, "Tiruvannamalai", 12.22530, 79.07470, 180);
        addStop(result, "Pondicherry", 11.94160, 79.80830, 360);
        return result;
    }

    /**
     * target.put is the last step inside the try, so if any put throws, the stop is left out and
     * the exception is dropped.
     */
    private static void addStop(JSONArray target, String name, double lat, double lon, int wait) {
        JSONObject item = new JSONObject();
        try {
            item.put("id", UUID.randomUUID().toString());
            item.put("name", name);
            item.put("lat", lat);
            item.put("lon", lon);
            item.put("waitMinutes", wait);
            item.put("completed", false);
            target.put(item);
        } catch (Exception ignored) {
        }
    }

    /**
     * One sightseeing point, with the city it is filed under.
     */
    public static final class Suggestion {
        public final String name;
        public final String city;
        public final String description;
        public final double lat;
        public final double lon;
        Suggestion(String name, String city, String description, double lat, double lon) {
            this.name = name;
            this.city = city;
            this.description = description;
            this.lat = lat;
            this.lon = lon;
        }
    }

    /**
     * Input is lowercased but not trimmed, and branches are tested in order, so the first hit
     * wins. "Kerala · Kochi" and "Kochi" both reach the kerala branch. "Goa · Panaji" reaches the
     * goa branch, and text holding both "delhi" and "agra" gets the Delhi list.
     */
    public static Suggestion[] suggestions(String destination) {
        String key = destination == null ? "" : destination.toLowerCase(Locale.ROOT);
        if (key.contains("goa") || key.contains("panaji")) {
            return new Suggestion[] {
                s("Fort Aguada", "Goa", "Historic Portuguese fort overlooking the sea.", 15.49250, 73.77370),
                s("Basilica of Bom Jesus", "Goa", "Old Goa church and heritage landmark.", 15.50090, 73.91140),
                s("Dona Paula View Point", "Goa", "Coastal lookout near Panaji.", 15.45890, 73.80360),
                s("Miramar Beach", "Goa", "Beach near central Panaji.", 15.47770, 73.80670)
            };
        }
        if (key.contains("delhi")) {
            return new Suggestion[] {
                s("India Gate", "Delhi", "War memorial and central-city landmark.", 28.61290, 77.22950),
                s("Red Fort", "Delhi", "Historic fort complex in Old Delhi.", 28.65620, 77.24100),
                s("Humayun's Tomb", "Delhi", "Mughal-era garden tomb and UNESCO site.", 28.59330, 77.25070),
                s("Qutub Minar", "Delhi", "Historic minaret and monument complex.", 28.52450, 77.18550)
            };
        }
        if (key.contains("kerala") || key.contains("kochi")) {
            return new Suggestion[] {
                s("Fort Kochi", "Kochi", "Heritage quarter and waterfront.", 9.96580, 76.24210),
                s("Mattancherry Palace", "Kochi", "Historic palace museum.", 9.95750, 76.25900),
                s("Alappuzha Backwaters", "Alappuzha", "Backwater cruise area; confirm boat timings.", 9.49810, 76.33880),
                s("Munnar Tea Museum", "Munnar", "Tea history and highland scenery.", 10.08920, 77.06000)
            };
        }
        if (key.contains("tirupati")) {
            return new Suggestion[] {
                s("Sri Venkateswara Temple", "Tirupati", "Main temple on Tirumala.", 13.68300, 79.34700),
                s("Kapila Theertham", "Tirupati", "Temple and waterfall near Tirupati.", 13.63250, 79.42370)
            };
        }
        if (key.contains("tiruvannamalai")) {
            return new Suggestion[] {
                s("Arunachaleswarar Temple", "Tiruvannamalai", "Large Shiva temple at Arunachala hill.", 12.23190, 79.06770),
                s("Sri Ramanasramam", "Tiruvannamalai", "Ashram near the sacred hill.", 12.22570, 79.03970)
            };
        }
        if (key.contains("pondicherry")) {
            return new Suggestion[] {
                s("Promenade Beach", "Pondicherry", "Seafront promenade in the city.", 11.93520, 79.83500),
                s("Auroville", "Pondicherry", "International township north of the city.", 12.00550, 79.80890),
                s("Paradise Beach", "Pondicherry", "Beach reached by boat from Chunnambar.", 11.87360, 79.82310)
            };
        }
        if (key.contains("jaipur")) {
            return new Suggestion[] {
                s("Amber Fort", "Jaipur", "Hilltop fort complex.", 26.98550, 75.85130),
                s("Hawa Mahal", "Jaipur", "Palace of Winds in the old city.", 26.92390, 75.82670)
            };
        }
        if (key.contains("agra")) {
            return new Suggestion[] {
                s("Taj Mahal", "Agra", "Mausoleum and UNESCO World Heritage site.", 27.17510, 78.04210),
                s("Agra Fort", "Agra", "Historic Mughal fort.", 27.17950, 78.02110)
            };
        }
        if (key.contains("mumbai")) {
            return new Suggestion[] {
                s("Gateway of India", "Mumbai", "Harbourfront landmark.", 18.92200, 72.83470),
                s("Chhatrapati Shivaji Maharaj Terminus", "Mumbai", "Historic railway station.", 18.94020, 72.83560)
            };
        }
        if (key.contains("bengaluru")) {
            return new Suggestion[] {
                s("Lalbagh Botanical Garden", "Bengaluru", "Historic botanical garden.", 12.95070, 77.58480),
                s("Bengaluru Palace", "Bengaluru", "Royal palace and grounds.", 12.99870, 77.59200)
            };
        }
        // Unmatched or null input gets an empty array, never null, so callers can loop without a
        // check.
        return new Suggestion[0];
    }

    /**
     * Short factory that keeps the suggestion tables compact.
     */
    private static Suggestion s(String name, String city, String description, double lat, double lon) {
        return new Suggestion(name, city, description, lat, lon);
    }

    /**
     * Table entry: display name plus latitude and longitude in decimal degrees.
     */
    public static final class Destination {
        public final String name;
        public final double lat;
        public final double lon;

        Destination(String name, double lat, double lon) {
            this.name = name;
            this.lat = lat;
            this.lon = lon;
        }
    }
}
