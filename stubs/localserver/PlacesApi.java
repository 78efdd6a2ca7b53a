package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the places search the app's PlaceHelper asks (on the app server) and for the
 * geocoder LocationGeocoder asks outside English (its host the setting geocoder_host), from
 * data/places.txt:
 * <ul>
 * <li>/api/places/search?[query=WORDS][&amp;type=TYPE]&amp;location=LAT,LON&amp;radius=M[&amp;rankby=distance]:
 * the places within radius metres that have the type and every word of the query (in their name,
 * types, street or city), nearest first with rankby=distance, else in the file's order:
 * {"status", "results": [{"reference", "id", "name", "vicinity", "geometry": {"location":
 * {"lat", "lng"}}, "rating", "types"}]}.</li>
 * <li>/api/places/details?reference=REF: {"status", "result": place}; an unknown reference is
 * 404.</li>
 * <li>/1.x/?format=json&amp;geocode=TEXT: the streets having every word of the text (commas
 * aside); "LON,LAT" instead gives the city of the place nearest to it. Each is a featureMember
 * {"GeoObject": {"Point": {"pos": "LON LAT"}, "metaDataProperty": {"GeocoderMetaData":
 * {"AddressDetails": {"Country": {"AddressLine", "CountryNameCode", "Locality": {"LocalityName",
 * "Thoroughfare"?: {"ThoroughfareName"}}}}}}}}.</li>
 * </ul>
 * The table booking vendor over the same places (BookingApi) is registered with these.
 */
public class PlacesApi {
    static void register() {
        LocalServer.handle("/api/places/search", PlacesApi::search);
        LocalServer.handle("/api/places/details", PlacesApi::details);
        LocalServer.handle("/1.x/", PlacesApi::geocode);
        BookingApi.register();
    }

    /** The place rows: id, name, types, street address, city, country code, lat, lon, rating, vendor id, features. */
    static List<String[]> places() {
        return ApiData.table("places.txt");
    }

    /** Whether every word of the query is in the place's name, types, street or city. */
    static boolean matches(String[] place, String query) {
        List<String> words = new ArrayList<>();
        for (String word : ApiData.words(place[1] + " " + place[2] + " " + place[3] + " " + place[4])) {
            words.add(ApiData.stem(word));
        }
        for (String word : ApiData.words(query)) {
            if (!words.contains(ApiData.stem(word))) {
                return false;
            }
        }
        return true;
    }

    /** Metres from the point to the place. */
    static double distance(String[] place, double latitude, double longitude) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(Double.parseDouble(place[6]));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(Double.parseDouble(place[7]) - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, Object> place(String[] row) {
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("lat", Double.parseDouble(row[6]));
        location.put("lng", Double.parseDouble(row[7]));
        Map<String, Object> place = new LinkedHashMap<>();
        place.put("reference", "ref-" + row[0]);
        place.put("id", row[0]);
        place.put("name", row[1]);
        place.put("vicinity", row[3] + ", " + row[4]);
        place.put("geometry", Map.of("location", location));
        place.put("rating", Double.parseDouble(row[8]));
        place.put("types", Arrays.asList(row[2].split(" ")));
        return place;
    }

    private static void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = ApiData.query(exchange);
        String[] location = query.get("location").split(",");
        double latitude = Double.parseDouble(location[0]);
        double longitude = Double.parseDouble(location[1]);
        double radius = Double.parseDouble(query.getOrDefault("radius", "50000"));
        List<String[]> found = new ArrayList<>();
        for (String[] place : places()) {
            if (distance(place, latitude, longitude) <= radius
                    && (!query.containsKey("type") || Arrays.asList(place[2].split(" ")).contains(query.get("type")))
                    && matches(place, query.getOrDefault("query", ""))) {
                found.add(place);
            }
        }
        if ("distance".equals(query.get("rankby"))) {
            found.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
        }
        List<Object> results = new ArrayList<>();
        for (String[] place : found) {
            results.add(place(place));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        reply.put("results", results);
        ApiData.json(exchange, reply);
    }

    private static void details(HttpExchange exchange) throws IOException {
        String reference = ApiData.query(exchange).getOrDefault("reference", "");
        for (String[] place : places()) {
            if (reference.equals("ref-" + place[0])) {
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("status", "OK");
                reply.put("result", place(place));
                ApiData.json(exchange, reply);
                return;
            }
        }
        ApiData.text(exchange, 404, "NOT_FOUND");
    }

    private static void geocode(HttpExchange exchange) throws IOException {
        String text = ApiData.query(exchange).getOrDefault("geocode", "");
        List<Object> members = new ArrayList<>();
        if (text.matches("-?[0-9.]+,-?[0-9.]+")) {
            String[] point = text.split(",");
            double longitude = Double.parseDouble(point[0]);
            double latitude = Double.parseDouble(point[1]);
            String[] nearest = places().stream().min(Comparator.comparingDouble(place -> distance(place, latitude, longitude))).get();
            members.add(geoObject(nearest[4], nearest[5], nearest[4], null, point[0] + " " + point[1]));
        } else {
            List<String> streets = new ArrayList<>();
            for (String[] place : places()) {
                String street = place[3].replaceFirst("^[0-9]+[A-Za-z]? ", "");
                if (matches(place, text.replace(',', ' ')) && !streets.contains(street + place[4])) {
                    streets.add(street + place[4]);
                    members.add(geoObject(street + ", " + place[4], place[5], place[4], street, place[7] + " " + place[6]));
                }
            }
        }
        Map<String, Object> collection = new LinkedHashMap<>();
        collection.put("featureMember", members);
        ApiData.json(exchange, Map.of("response", Map.of("GeoObjectCollection", collection)));
    }

    private static Map<String, Object> geoObject(String addressLine, String countryCode, String city, String street, String pos) {
        Map<String, Object> locality = new LinkedHashMap<>();
        locality.put("LocalityName", city);
        if (street != null) {
            locality.put("Thoroughfare", Map.of("ThoroughfareName", street));
        }
        Map<String, Object> country = new LinkedHashMap<>();
        country.put("AddressLine", addressLine);
        country.put("CountryNameCode", countryCode);
        country.put("Locality", locality);
        Map<String, Object> geoObject = new LinkedHashMap<>();
        geoObject.put("Point", Map.of("pos", pos));
        geoObject.put("metaDataProperty", Map.of("GeocoderMetaData", Map.of("AddressDetails", Map.of("Country", country))));
        return Map.of("GeoObject", geoObject);
    }
}
