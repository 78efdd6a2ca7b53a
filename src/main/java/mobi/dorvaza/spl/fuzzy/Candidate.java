/*
 * Mutable pair of a phrase's value and its split words.
 */
package mobi.dorvaza.spl.fuzzy;

/**
 * A phrase split into words for one FuzzyMatcher run.
 */
class Candidate {
  String value;
  String[] words;
}
