/*
 * Declares an empty final class holding no constants or members.
 */
package mobi.dorvaza;

public final class Constants {
}
