/*
 * Immutable singly linked node with the newest event first: each new event points back at the
 * chain it extends, and Module.toToken follows previous links down to null and reverses them to
 * replay the events in order.
 */
package mobi.dorvaza.spl.matcher.mapping;

/**
 * One event of a match, linked to the events before it. A chain is never changed, so the search
 * states that branch from one state share the events they have in common.
 * <p>
 * Kinds: "tag_start" and "tag_end" (value = name) open and close a named token at an input word
 * position; "mapping_start" gives its value to the innermost open token, and "mapping_end" closes
 * it; "fuzzy" tells which phrase word the input word at position was read as.
 */
public final class Mapping {
    /**
     * Null for the first event of a match, since Module.match starts every search with no mapping.
     */
    public final Mapping previous;
    public final int position;
    public final String kind;
    public final String value;

    public Mapping(Mapping previous, int position, String kind, String value) {
        this.previous = previous;
        this.position = position;
        this.kind = kind;
        this.value = value;
    }
}
