/*
 * Plain mutable record, filled in during matching and read by Match for its distance and position;
 * unset fields keep Java's zero and false.
 */
package mobi.dorvaza.spl.fuzzy;

/**
 * How one input word compares with one candidate word.
 */
class Alignment {
  /** Index of the candidate word. */
  int position;
  /** Compared in normal form (Latin words). */
  boolean derived;
  boolean stemmed;
  /** Compared with a synonym of the candidate word. */
  boolean synonym;
  int expectedLength;
  int givenLength;
  int distance;
  double similarity;
}
