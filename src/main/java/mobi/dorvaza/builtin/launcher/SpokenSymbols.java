/*
 * Maps a symbol to replacement text: "+" gets a space-padded word, "." just a space.
 */
package mobi.dorvaza.builtin.launcher;

import java.util.HashMap;

final class SpokenSymbols extends HashMap<String, String> {
    SpokenSymbols() {
        put("+", " плюс ");
        put(".", " ");
    }
}
