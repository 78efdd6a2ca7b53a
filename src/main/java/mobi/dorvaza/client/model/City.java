/*
 * Extends Location with the resolver's city id, country code and time zone id, and keeps the name
 * and coordinates in the base class.
 */
package mobi.dorvaza.client.model;

/**
 * A city from the resolver's table, with its own time zone (a TimeZone id such as
 * "Europe/London").
 */
public class City extends Location {
    public final String id;
    public final String countryCode;
    public final String timeZone;

    public City(String id, String name, String countryCode, String timeZone, double latitude, double longitude) {
        super(name, latitude, longitude);
        this.id = id;
        this.countryCode = countryCode;
        this.timeZone = timeZone;
    }
}
