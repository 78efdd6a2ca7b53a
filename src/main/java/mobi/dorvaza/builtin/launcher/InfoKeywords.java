/*
 * Fixed set of four lowercase Russian words, filled once at construction.
 */
package mobi.dorvaza.builtin.launcher;

import java.util.HashSet;

final class InfoKeywords extends HashSet<String> {
    InfoKeywords() {
        add("погода");
        add("новости");
        add("киноафиша");
        add("афиша");
    }
}
