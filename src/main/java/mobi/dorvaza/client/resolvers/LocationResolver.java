/*
 * Loads every city from cities.txt into one map under its id, its normalized name and its
 * normalized other names. A token is then answered by one lookup in that map, or, for a null
 * token, from the device location carried in the request.
 */
package mobi.dorvaza.client.resolvers;

import java.util.HashMap;
import java.util.Map;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.client.model.City;
import mobi.dorvaza.client.model.Location;

/**
 * Resolves a "Location" token. A named city (by its tag, which is the city id, or by its words)
 * gives the City from cities.txt with its time zone; a name not in the table gives null. A null
 * token means no place was named: that is the device location, which the dispatcher puts into
 * the request extras, as a Location with no name; without it the result is null.
 */
public class LocationResolver {
    private static final String DEVICE_LOCATION = "mobi.dorvaza.cookie.LOCATION";

    private static LocationResolver instance;

    /**
     * Ids and names share one map; when two rows give the same key, the later row wins.
     */
    private final Map<String, City> cities = new HashMap<String, City>();

    /**
     * Rows are the id, the name, the country code, the time zone, latitude, longitude, then other
     * names for the city.
     */
    private LocationResolver() {
        for (String[] row : Tables.read("cities.txt")) {
            final City city = new City(row[0], row[1], row[2], row[3],
                    Double.parseDouble(row[4]), Double.parseDouble(row[5]));
            cities.put(row[0], city);
            cities.put(Tables.normalize(row[1]), city);
            for (int i = 6; i < row.length; i++) {
                cities.put(Tables.normalize(row[i]), city);
            }
        }
    }

    public static synchronized LocationResolver getInstance() {
        if (instance == null) {
            instance = new LocationResolver();
        }
        return instance;
    }

    public Location resolve(Token token, Request request) {
        if (token == null) {
            final android.location.Location device = request != null
                    ? (android.location.Location) request.getParcelable(DEVICE_LOCATION) : null;
            return device != null ? new Location(null, device.getLatitude(), device.getLongitude()) : null;
        }
        final String value = token.resolveValue();
        // The tag, when there is one, is normalized like the words before the lookup.
        return cities.get(Tables.normalize(value != null ? value : token.getSource()));
    }

    /**
     * For callers without a request, so a null token gives null.
     */
    public Location resolveLocation(Token token) {
        return resolve(token, null);
    }
}
