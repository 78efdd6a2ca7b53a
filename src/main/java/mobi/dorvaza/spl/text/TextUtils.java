/*
 * Word helpers for the matchers: normalize maps a word to the form words are compared in, distance
 * and similarity measure how far apart two words are, and stemNormalized strips a common ending so
 * inflected forms compare equal. Everything is static and keeps no state.
 */
package mobi.dorvaza.spl.text;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Word comparison for the matchers: normal forms, edit distance and crude stems.
 */
public final class TextUtils {

    /**
     * Endings that stem() strips, longest first: Russian noun, adjective and verb endings, then
     * English ones.
     */
    private static final String[] ENDINGS = {
            "иями", "ями", "ами", "ого", "его", "ому", "ему", "ыми", "ими", "ете", "ите", "ешь", "ишь",
            "ing", "ов", "ев", "ей", "ой", "ий", "ый", "ая", "яя", "ое", "ее", "ые", "ие", "ую", "юю",
            "ом", "ем", "ам", "ям", "ах", "ях", "ою", "ею", "ия", "ью", "ть", "ет", "ит", "ут", "ют",
            "ат", "ят", "им", "ed", "es", "ly",
            "а", "я", "о", "е", "ы", "и", "у", "ю", "ь", "й", "s"
    };

    /**
     * Only combining marks right after a Latin letter are removed, so a Cyrillic "й", which NFD
     * splits into "и" and a mark, keeps its mark and is rebuilt by NFC.
     */
    private static final Pattern LATIN_ACCENTS = Pattern.compile("(?<=\\p{IsLatin})\\p{M}+");

    private TextUtils() {
    }

    /**
     * Lower case, Latin letters without their accents, and "ё" as "е": "Café" gives "cafe".
     */
    public static String normalize(String word) {
        // Lower-cased, then decomposed so accents become separate marks that LATIN_ACCENTS can
        // drop; NFC then recomposes what is left.
        String decomposed = Normalizer.normalize(word.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        return Normalizer.normalize(LATIN_ACCENTS.matcher(decomposed).replaceAll(""), Normalizer.Form.NFC)
                .replace('ё', 'е');
    }

    /**
     * Levenshtein distance: the fewest single-letter insertions, deletions and substitutions that
     * turn a into b.
     */
    public static int distance(String a, String b) {
        // Keeps two rows of the edit table instead of the whole matrix: previous is row i - 1, and
        // row 0 is j, the cost of inserting j letters.
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int substitution = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                // The cheapest of substituting (free when the letters are equal), deleting a
                // letter of a, or inserting one of b.
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        // After each swap the row just computed is in previous, which also holds row 0 when a is
        // empty; "kitten" to "sitting" gives 3.
        return previous[b.length()];
    }

    /**
     * 1 for equal words, down to 0 when every letter differs: 1 - distance / longer length.
     */
    public static double similarity(String a, String b) {
        int length = Math.max(a.length(), b.length());
        // Two empty strings count as equal; "cat" and "cut" give 1 - 1/3, about 0.67.
        return length == 0 ? 1 : 1 - distance(a, b) / (double) length;
    }

    public static String stem(String word) {
        // Only lower-cases, with no accent or "ё" mapping, unlike normalize.
        return stemNormalized(word.toLowerCase(Locale.ROOT));
    }

    /**
     * Strips the longest known ending that leaves at least three letters: "городу" gives "город".
     * A word without letters (a number) has the empty stem.
     */
    public static String stemNormalized(String word) {
        boolean letters = false;
        // Stops at the first letter found.
        for (int i = 0; i < word.length() && !letters; i++) {
            letters = Character.isLetter(word.charAt(i));
        }
        if (!letters) {
            return "";
        }
        // The first ending in list order that fits wins: "городами" (8 letters) takes "ами" and
        // gives "город", while "дом" keeps "ом" because one letter would be left.
        for (String ending : ENDINGS) {
            if (word.endsWith(ending) && word.length() - ending.length() >= 3) {
                return word.substring(0, word.length() - ending.length());
            }
        }
        return word;
    }
}
