/*
 * Keeps matches whose summed distance is at most minDistance, so a match exactly at it stays; the
 * penalty is ignored.
 */
package mobi.dorvaza.spl.fuzzy;

import mobi.dorvaza.spl.util.ListOps;

/**
 * Drops matches farther than minDistance.
 */
class WorseMatchFilter implements ListOps.Filter<Match> {
  private final int minDistance;

  WorseMatchFilter(FuzzyMatcher matcher, int minDistance) {
    this.minDistance = minDistance;
  }

  @Override
  public boolean accept(Match m) {
    return m.distance() <= minDistance;
  }
}
