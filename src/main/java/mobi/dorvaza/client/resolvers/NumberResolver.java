/*
 * Parses a token's tag or words into an Integer. Digit runs are taken as they are and every other
 * word comes from the numbers.txt table; the values are then summed in groups.
 */
package mobi.dorvaza.client.resolvers;

import java.util.HashMap;
import java.util.Map;

import mobi.dorvaza.base.Token;

/**
 * Digits and English number words to an Integer: "25", "twenty five", "two hundred and one",
 * "3 thousand". Anything else gives null.
 */
public class NumberResolver implements Resolver<Integer> {
    private static NumberResolver instance;

    private final Map<String, Integer> words = new HashMap<String, Integer>();

    private NumberResolver() {
        for (String[] row : Tables.read("numbers.txt")) {
            words.put(row[0], Integer.valueOf(row[1]));
        }
    }

    public static synchronized NumberResolver getInstance() {
        if (instance == null) {
            instance = new NumberResolver();
        }
        return instance;
    }

    @Override
    public Integer resolve(Token token) {
        if (token == null) {
            return null;
        }
        final String value = token.resolveValue();
        return parse(value != null ? value : token.getSource());
    }

    /**
     * Words are summed; "hundred" multiplies what precedes it, "thousand" and "million" close a
     * group.
     */
    Integer parse(String text) {
        int total = 0;
        int group = 0;
        boolean found = false;
        for (String word : Tables.normalize(text).split("[\\s-]+")) {
            if (word.isEmpty()) {
                continue;
            }
            final boolean digits = word.matches("\\d+");
            // A word that is neither digits nor in the table makes the whole text unreadable, and
            // the result is null.
            final Integer number = digits ? Integer.valueOf(word) : words.get(word);
            if (number == null) {
                return null;
            }
            // Only table words act as multipliers, so the digits "100" and "1000" simply add. With
            // hundred at 100 and thousand at 1000, "2 hundred 5 thousand 3" goes group 2, 200,
            // 205, then total 205000, then group 3, giving 205003.
            if (!digits && number == 100) {
                group = (group == 0 ? 1 : group) * number;
            } else if (!digits && number >= 1000) {
                total += (group == 0 ? 1 : group) * number;
                group = 0;
            } else {
                group += number;
            }
            found = true;
        }
        // Text with no words, such as "" or "-", gives null rather than 0.
        return found ? total + group : null;
    }
}
