/*
 * Matches with fewer aligned input words sort first, so with this order the longest match comes
 * last.
 */
package mobi.dorvaza.spl.fuzzy;

import java.util.Comparator;

/**
 * Orders matches by the number of input words they cover.
 */
class MatchLengthComparator implements Comparator<Match> {
  MatchLengthComparator(FuzzyMatcher matcher) {
  }

  @Override
  public int compare(Match a, Match b) {
    return a.alignments.length - b.alignments.length;
  }
}
