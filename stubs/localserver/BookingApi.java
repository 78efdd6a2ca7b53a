package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the table booking vendor (Tomesto) the app's TomestoApi asks (on the app
 * server), over the places of data/places.txt that have a vendor id:
 * <ul>
 * <li>/api/tomesto/places?[query=WORDS][&amp;lat=LAT&amp;lon=LON&amp;distance=M]: the vendor's places
 * with every word of the query in their name, within distance metres of the point when one is
 * given: [{"id" (the vendor's), "name", "address", "lat", "lon", "features": [text]}].</li>
 * <li>/api/tomesto/book?where=ID&amp;persons=N&amp;when=MS&amp;who=NAME&amp;phone=PHONE: books a table,
 * answering the confirmation; it refuses (400, or 404 for an unknown place, with the reason as
 * the body) tables for fewer than 1 or more than 4 persons and times already past.</li>
 * </ul>
 */
public class BookingApi {
    static void register() {
        LocalServer.handle("/api/tomesto/places", BookingApi::places);
        LocalServer.handle("/api/tomesto/book", BookingApi::book);
    }

    private static void places(HttpExchange exchange) throws IOException {
        Map<String, String> query = ApiData.query(exchange);
        List<Object> found = new ArrayList<>();
        for (String[] place : PlacesApi.places()) {
            if (place[9].isEmpty() || !PlacesApi.matches(new String[] { place[0], place[1], "", "", "" }, query.getOrDefault("query", ""))) {
                continue;
            }
            if (query.containsKey("lat") && PlacesApi.distance(place, Double.parseDouble(query.get("lat")),
                    Double.parseDouble(query.get("lon"))) > Double.parseDouble(query.get("distance"))) {
                continue;
            }
            Map<String, Object> vendorPlace = new LinkedHashMap<>();
            vendorPlace.put("id", place[9]);
            vendorPlace.put("name", place[1]);
            vendorPlace.put("address", place[3] + ", " + place[4]);
            vendorPlace.put("lat", Double.parseDouble(place[6]));
            vendorPlace.put("lon", Double.parseDouble(place[7]));
            vendorPlace.put("features", place[10].isEmpty() ? List.of() : Arrays.asList(place[10].split("\\s*,\\s*")));
            found.add(vendorPlace);
        }
        ApiData.json(exchange, found);
    }

    private static void book(HttpExchange exchange) throws IOException {
        Map<String, String> query = ApiData.query(exchange);
        String[] place = null;
        for (String[] each : PlacesApi.places()) {
            if (!each[9].isEmpty() && each[9].equals(query.get("where"))) {
                place = each;
            }
        }
        int persons = Integer.parseInt(query.getOrDefault("persons", "0"));
        long when = Long.parseLong(query.getOrDefault("when", "0"));
        if (place == null) {
            ApiData.text(exchange, 404, "There is no such restaurant.");
        } else if (persons < 1 || persons > 4) {
            ApiData.text(exchange, 400, "Tables are booked for 1 to 4 persons.");
        } else if (when <= System.currentTimeMillis()) {
            ApiData.text(exchange, 400, "That time has passed.");
        } else {
            // Nothing is recorded: a booking here only checks the request and answers, where the
            // vendor keeps the booking.
            ApiData.text(exchange, 200, "Your table at " + place[1] + " is booked.");
        }
    }
}
