/*
 * Declares an empty package-private class with no members.
 */
package mobi.dorvaza.monetization;

class EmptyHolder {
}
