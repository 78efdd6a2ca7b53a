/*
 * Tags a spoken hour as falling before or after noon.
 */
package mobi.dorvaza.client.model;

/**
 * The half of the day a spoken hour belongs to.
 */
public enum Meridiem {
    AM, PM
}
