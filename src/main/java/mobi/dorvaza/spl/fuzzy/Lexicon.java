/*
 * Eager singleton, created when the class loads; synonyms returns null for every word, so callers
 * must treat null as no synonyms.
 */
package mobi.dorvaza.spl.fuzzy;

import java.util.List;

/**
 * Synonyms for FuzzyMatcher. The app ships no synonym dictionary, so no word has any.
 */
class Lexicon {
  private static final Lexicon instance = new Lexicon();

  static Lexicon getInstance() {
    return instance;
  }

  /**
   * The synonyms of word, or null when it has none.
   */
  List<String> synonyms(String word) {
    return null;
  }
}
