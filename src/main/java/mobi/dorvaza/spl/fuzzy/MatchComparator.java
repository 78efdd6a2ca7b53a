/*
 * Recomputes both scores on every comparison; only when the distances are equal does the penalty
 * decide.
 */
package mobi.dorvaza.spl.fuzzy;

import java.util.Comparator;

/**
 * Best match first: lower distance, then lower penalty.
 */
class MatchComparator implements Comparator<Match> {
  @Override
  public int compare(Match a, Match b) {
    int d = a.distance() - b.distance();
    return d != 0 ? d : a.penalty() - b.penalty();
  }
}
