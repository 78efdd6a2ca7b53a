/*
 * Holds a named place or the unnamed device position with its coordinates, and can turn a named
 * one back into a Location token.
 */
package mobi.dorvaza.client.model;

import mobi.dorvaza.base.Token;

/**
 * A place the user named, or the device position. The device position has no name.
 */
public class Location {
    public final String name;
    public final double latitude;
    public final double longitude;

    public Location(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    /**
     * A "Location" token with the name as its source, which LocationResolver resolves back to this
     * place. Only a named location has a token.
     */
    public Token toToken() {
        return new Token(name, "Location", null);
    }
}
