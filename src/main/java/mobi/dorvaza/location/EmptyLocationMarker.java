/*
 * Declares an empty package-private class with no fields or methods.
 */
package mobi.dorvaza.location;

class EmptyLocationMarker {
}
