/*
 * tokenize is the only way to build one. It trims and splits the text, strips each piece, drops
 * the empty ones and then normalizes them with TextUtils. This keeps words and source the same
 * length, so index i names the same word in both.
 */
package mobi.dorvaza.spl.matcher.base;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import mobi.dorvaza.spl.text.TextUtils;

/**
 * Splits text into words at white space and strips the punctuation around each word; a piece that
 * is all punctuation is dropped. Digits and symbols such as "+" stay words: "What is 2 + 3?" gives
 * "what", "is", "2", "+", "3".
 */
public class Tokenizer {
    /**
     * Anchored at the ends only, so a quote or dot inside a word, as in "don't" or "3.5", is kept.
     */
    private static final Pattern PUNCTUATION = Pattern.compile("^[.,;:!?\"'«»„“”()\\[\\]{}…–—]+|[.,;:!?\"'«»„“”()\\[\\]{}…–—]+$");

    /**
     * The words in their normal form, for matching.
     */
    public final String[] words;
    /**
     * The same words as written.
     */
    public final String[] source;

    private Tokenizer(String[] words, String[] source) {
        this.words = words;
        this.source = source;
    }

    public static Tokenizer tokenize(String text) {
        List<String> source = new ArrayList<String>();
        // Trimming first keeps leading white space from giving an empty first piece; an empty text
        // splits into one empty piece, which is dropped, leaving no words.
        for (String piece : text.trim().split("\\s+")) {
            String word = PUNCTUATION.matcher(piece).replaceAll("");
            if (!word.isEmpty()) {
                source.add(word);
            }
        }
        String[] words = new String[source.size()];
        for (int i = 0; i < words.length; i++) {
            // Normalizes the stripped word, not the raw piece, so both arrays stay index-aligned.
            words[i] = TextUtils.normalize(source.get(i));
        }
        return new Tokenizer(words, source.toArray(new String[0]));
    }
}
