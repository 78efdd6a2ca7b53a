/*
 * Pairs a candidate with one alignment per covered input word, and derives from them the two
 * scores that the comparators and filters rank and drop matches by.
 */
package mobi.dorvaza.spl.fuzzy;

/**
 * A candidate aligned with the first alignments.length input words.
 */
class Match {
  final Candidate candidate;
  final Alignment[] alignments;

  Match(Candidate candidate, Alignment[] alignments) {
    this.candidate = candidate;
    this.alignments = alignments;
  }

  /**
   * Sum of the word distances.
   */
  int distance() {
    int sum = 0;
    for (Alignment a : alignments) {
      sum += a.distance;
    }
    return sum;
  }

  /**
   * Candidate words left unmatched, plus input words matched out of the candidate's order.
   */
  int penalty() {
    // Worked case: a three-word candidate with two input words aligned to positions 1 and 0 scores
    // 3 - 2 = 1, plus 2 out of order, giving 3.
    int penalty = candidate.words.length - alignments.length;
    for (int i = 0; i < alignments.length; i++) {
      if (alignments[i].position != i) {
        penalty++;
      }
    }
    return penalty;
  }
}
