/*
 * Immutable point in a search that matchers pass along; Module.match starts every pattern from
 * position 0, no events and distance 0, and keeps a state only when its position equals the word
 * count.
 */
package mobi.dorvaza.spl.matcher.impl;

import mobi.dorvaza.spl.matcher.mapping.Mapping;

/**
 * A point reached while matching: the next input word, the events so far, and how far the words
 * matched so far are from the pattern (0 for each literal word; lower is better).
 */
public class SearchState {
    public final int position;
    public final Mapping mapping;
    public final int distance;

    public SearchState(int position, Mapping mapping, int distance) {
        this.position = position;
        this.mapping = mapping;
        this.distance = distance;
    }
}
