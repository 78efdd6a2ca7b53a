/*
 * A ListOps filter that looks only at the alignment count: with length 2, a match aligning 1 input
 * word is dropped and one aligning 3 is kept.
 */
package mobi.dorvaza.spl.fuzzy;

import mobi.dorvaza.spl.util.ListOps;

/**
 * Drops matches that cover fewer than length input words.
 */
class ShorterMatchFilter implements ListOps.Filter<Match> {
  private final int length;

  ShorterMatchFilter(FuzzyMatcher matcher, int length) {
    this.length = length;
  }

  @Override
  public boolean accept(Match m) {
    return m.alignments.length >= length;
  }
}
