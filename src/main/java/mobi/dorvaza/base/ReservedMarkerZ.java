/*
 * Empty package-private class with no members, state or behaviour.
 */
package mobi.dorvaza.base;

class ReservedMarkerZ {
}
