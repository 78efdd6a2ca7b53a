/*
 * Base of the pattern matchers. Each matcher maps one search state and the input to every state it
 * can reach, so matchers chain by feeding each result state to the next one. buildResult is the
 * helper for matchers that reach exactly one state.
 */
package mobi.dorvaza.spl.matcher.base;

import java.util.Collection;
import java.util.Collections;

import mobi.dorvaza.spl.matcher.impl.SearchInput;
import mobi.dorvaza.spl.matcher.impl.SearchState;
import mobi.dorvaza.spl.matcher.mapping.Mapping;

/**
 * A part of a pattern.
 */
public abstract class Matcher {

    /**
     * Every state reached by matching this part from state; empty or null when it does not match.
     */
    public abstract Collection<SearchState> match(SearchState state, SearchInput in);

    /**
     * The one state after consumedWords more words, with mapping and distance added.
     */
    protected Collection<SearchState> buildResult(SearchState state, Mapping mapping, int consumedWords, int score) {
        // Moves the position on by consumedWords and adds score to the running distance; the
        // mapping is used exactly as passed.
        return Collections.singletonList(new SearchState(state.position + consumedWords, mapping, state.distance + score));
    }
}
