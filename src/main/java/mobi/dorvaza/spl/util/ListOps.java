/*
 * Filters a list in place with a caller-supplied test.
 */
package mobi.dorvaza.spl.util;

import java.util.Iterator;
import java.util.List;

public final class ListOps {

    /**
     * Says whether an item stays in the list.
     */
    public interface Filter<T> {
        boolean accept(T item);
    }

    private ListOps() {
    }

    /**
     * Removes in place every item that the filter does not accept.
     */
    public static <T> void filter(List<T> list, Filter<? super T> filter) {
        // Removal goes through the iterator, so the list must support Iterator.remove; an
        // unmodifiable list throws UnsupportedOperationException.
        for (Iterator<T> it = list.iterator(); it.hasNext(); ) {
            if (!filter.accept(it.next())) {
                it.remove();
            }
        }
    }
}
