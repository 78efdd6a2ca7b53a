/*
 * Static helpers that build new arrays from existing ones and search an int array.
 */
package mobi.dorvaza.spl.util;

import java.util.Arrays;

/**
 * Copies of arrays; the arguments are never changed.
 */
public final class Subsets {

    private Subsets() {
    }

    /**
     * Items from (inclusive) to to (exclusive).
     */
    public static String[] slice(String[] items, int from, int to) {
        // from must lie within the array and not above to; a to past the end pads the copy with
        // nulls.
        return Arrays.copyOfRange(items, from, to);
    }

    public static boolean contains(int[] items, int item) {
        for (int i : items) {
            if (i == item) {
                return true;
            }
        }
        return false;
    }

    public static int[] append(int[] items, int item) {
        // Each call copies the whole array, so building n items one at a time copies O(n²)
        // elements.
        int[] result = Arrays.copyOf(items, items.length + 1);
        result[items.length] = item;
        return result;
    }

    public static <T> T[] append(T[] items, T item) {
        // Arrays.copyOf keeps the runtime component type of items, so a String[] stays a String[].
        T[] result = Arrays.copyOf(items, items.length + 1);
        result[items.length] = item;
        return result;
    }
}
