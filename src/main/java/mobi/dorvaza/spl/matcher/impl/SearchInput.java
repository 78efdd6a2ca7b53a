/*
 * Wraps one utterance, split into words once at construction, so matchers can read its normalized
 * words by position and get back the written text of any range of words; Mappings adds a new event
 * on top of an existing event chain.
 */
package mobi.dorvaza.spl.matcher.impl;

import mobi.dorvaza.spl.matcher.base.Tokenizer;
import mobi.dorvaza.spl.matcher.mapping.Mapping;

/**
 * An utterance split into words for the matchers.
 */
public class SearchInput {

    public static class Mappings {
        public Mapping append(Mapping previous, int position, String kind, String value) {
            return new Mapping(previous, position, kind, value);
        }
    }

    public final Mappings mappings = new Mappings();
    private final Tokenizer tokens;

    public SearchInput(String text) {
        tokens = Tokenizer.tokenize(text);
    }

    /**
     * The words in their normal form (see TextUtils.normalize).
     */
    public String[] words() {
        return tokens.words;
    }

    public int wordCount() {
        return tokens.words.length;
    }

    /**
     * Words from (inclusive) to to (exclusive) as written, joined by single spaces.
     */
    public String source(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            // The space goes before every word but the first, so from 1 to 3 gives "w1 w2" with no
            // leading space; from equal to to gives the empty string.
            sb.append(i > from ? " " : "").append(tokens.source[i]);
        }
        return sb.toString();
    }
}
