/*
 * A ListOps filter that accepts a match only when its summed distance is zero, every word is in
 * candidate order and no candidate word is left over.
 */
package mobi.dorvaza.spl.fuzzy;

import mobi.dorvaza.spl.util.ListOps;

/**
 * Keeps only exact matches: no distance and no penalty.
 */
class PerfectMatchFilter implements ListOps.Filter<Match> {
  PerfectMatchFilter(FuzzyMatcher matcher) {
  }

  @Override
  public boolean accept(Match m) {
    return m.distance() == 0 && m.penalty() == 0;
  }
}
