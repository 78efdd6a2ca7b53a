/*
 * Orders matches by ascending summed word distance and ignores the penalty that MatchComparator
 * also uses.
 */
package mobi.dorvaza.spl.fuzzy;

import java.util.Comparator;

class MatchDistanceComparator implements Comparator<Match> {
  MatchDistanceComparator(FuzzyMatcher matcher) {
  }

  @Override
  public int compare(Match a, Match b) {
    return a.distance() - b.distance();
  }
}
