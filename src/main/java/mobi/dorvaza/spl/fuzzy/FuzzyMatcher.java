/*
 * Matches the input words at the search position against a list of phrases, tolerating word order
 * and string differences, and writes the chosen phrase plus up to ten variants into the search
 * mapping. match rebuilds the candidate list and cuts a window no longer than the longest phrase.
 * collectAlignments then enumerates, per candidate, each run of consecutive window words that
 * pairs one-to-one with distinct candidate words. alignWords scores each word pair through plain,
 * stemmed and synonym alignments and keeps the best acceptable one. Surviving matches are
 * filtered, sorted and turned into tokens; no match yields null.
 */
package mobi.dorvaza.spl.fuzzy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import mobi.dorvaza.spl.text.TextUtils;
import mobi.dorvaza.spl.util.ListOps;
import mobi.dorvaza.spl.util.Subsets;
import mobi.dorvaza.spl.matcher.base.Matcher;
import mobi.dorvaza.spl.matcher.base.Tokenizer;
import mobi.dorvaza.spl.matcher.mapping.Mapping;
import mobi.dorvaza.spl.matcher.impl.SearchInput;
import mobi.dorvaza.spl.matcher.impl.SearchState;

/**
 * Multiword fuzzy search
 */
public class FuzzyMatcher extends Matcher {

  private static Logger log = LoggerFactory.getLogger(FuzzyMatcher.class);
  /**
   * Caps the fuzzy_variants blocks written per match call; the loop stops once the tenth is added.
   */
  public final int maxResults = 10;
  /**
   * isAcceptable needs similarity times 100 strictly above this: 0.85 passes, 0.75 fails.
   */
  public final double minScorePercent = 80;
  private List<Candidate> candidates;
  private Iterable<Phrase> phrases;
  private Lexicon lexicon = Lexicon.getInstance();
  /**
   * Longest candidate word count; buildCandidates only raises it and never resets it.
   */
  private int maxWordCount;

  public FuzzyMatcher(final Iterable<Phrase> words) {
    phrases = words;
  }

  private void buildCandidates() {
    candidates = new ArrayList<Candidate>();
    for (Phrase phrase : phrases) {
      Candidate c = new Candidate();
      c.value = phrase.value;
      c.words = Tokenizer.tokenize(phrase.text).words;
      candidates.add(c);
      maxWordCount = Math.max(maxWordCount, c.words.length);
    }
  }

  @Override
  public Collection<SearchState> match(SearchState state, SearchInput in) {
    int start = state.position;
    buildCandidates();
    // Window bounds, e.g. 7 input words, start 5, longest phrase 3 words: from 5 to min(7, 8) = 7.
    // When start equals the word count the window is empty and match returns null.
    String[] input = Subsets.slice(in.words(), start, Math.min(in.wordCount(), start + maxWordCount));

    if (log.isDebugEnabled()) {
      log.debug(String.format("  FuzzySearch %s", Arrays.toString(input)));
    }

    ArrayList<Match> allMatches = new ArrayList<Match>();
    for (Candidate candidate : candidates) {
      collectAlignments(candidate, input, allMatches);
    }

    // If found something, find longest consecutive alignment and add all matches of this length.
    if (!allMatches.isEmpty()) {
      // Number of window words covered by the greatest match under MatchLengthComparator; only
      // matches of this length get mapped below.
      int matchPhraseLength = Collections.max(allMatches, new MatchLengthComparator(this)).alignments.length;

      // Remove shorter matches if longer exist
      ListOps.filter(allMatches, new ShorterMatchFilter(this, matchPhraseLength));

      // Retain only top best scored competetors
      int minPossibleScore = Collections.min(allMatches, new MatchDistanceComparator(this)).distance();
      ListOps.filter(allMatches, new WorseMatchFilter(this, minPossibleScore));

      Collections.sort(allMatches, new MatchComparator());

      // if all perfect matches - select but multiple variants
      boolean allPerfect = allMatches.get(0).distance() == 0 && allMatches.get(0).penalty() == 0;
      if (allPerfect) {
        ListOps.filter(allMatches, new PerfectMatchFilter(this));
      }

      Mapping tokens = state.mapping;
      int maxMatchLength = start + matchPhraseLength;
      Candidate longestCandidate = null;
      int score = 0;
      int variantCount = 0;
      HashSet uniqueVariants = new HashSet();
      for (Match m : allMatches) {
        if (m.alignments.length == matchPhraseLength) {
          // The first match of that length in sorted order supplies mapping_start, the fuzzy
          // tokens and the score.
          if (longestCandidate == null) {
            longestCandidate = m.candidate;
            if (log.isDebugEnabled()) {
              String[] matchcut = Subsets.slice(input, 0, m.alignments.length);
              String candidatestr = Arrays.toString(m.candidate.words);
              log.debug(String.format("   match %s -> %s = %d", Arrays.toString(matchcut), candidatestr, m.distance()));
            }
            tokens = in.mappings.append(tokens, start, "mapping_start", longestCandidate.value);
            // Uses the candidate's i-th word in its own order; i stays below its word count
            // because a match never covers more words than the candidate has. E.g. start 2, length
            // 3: fuzzy tokens at 2, 3 and 4; variants and mapping_end at 5.
            for (int i = 0; i < matchPhraseLength; i++) {
              tokens = in.mappings.append(tokens, start + i, "fuzzy", longestCandidate.words[i]);
            }
            score = m.distance();
          }
          // Variants are unique by candidate value, and the main candidate is listed as one too.
          if (uniqueVariants.add(m.candidate.value)) {
            tokens = in.mappings.append(tokens, maxMatchLength, "tag_start", "fuzzy_variants");
            tokens = in.mappings.append(tokens, maxMatchLength, "mapping_start", m.candidate.value);
            tokens = in.mappings.append(tokens, maxMatchLength, "mapping_end", m.candidate.value);
            tokens = in.mappings.append(tokens, maxMatchLength, "tag_end", "fuzzy_variants");
            variantCount++;
            if (variantCount == maxResults) {
              break;
            }
          }
        }
      }
      // Thrown when no remaining match has the chosen length, so nothing was mapped.
      if (longestCandidate == null) {
        throw new IllegalStateException();
      }
      // Added after the variant blocks, so they sit between the main mapping's start and end
      // markers.
      tokens = in.mappings.append(tokens, maxMatchLength, "mapping_end", longestCandidate.value);
      if (log.isDebugEnabled()) {
        log.debug(String.format("   match %d variants", variantCount));
      }

      return buildResult(state, tokens, matchPhraseLength, score);
    } else {
      log.debug(String.format("    no match"));
    }
    return null;
  }

  private void collectAlignments(Candidate candidate, String[] input, ArrayList<Match> matches) {
    Alignment[] space = new Alignment[0];
    int[] occupado = new int[0];

    collectAlignmentsFrom(candidate, input, matches, 0, occupado, space);
  }

  /**
   * Depth-first: offset is the window word being placed, occupado holds the candidate indexes
   * already used, and space holds the alignments so far. Every acceptable pairing records a Match
   * for the prefix ending here, then recurses; a word with no partner ends the branch. If words
   * align only with equals, input [a, b] against candidate [b, a] gives [a→1] and [a→1, b→0]. The
   * match count can grow factorially with word count.
   */
  private void collectAlignmentsFrom(Candidate candidate, String[] input, ArrayList<Match> matches, int offset, int[] occupado, Alignment[] space) {

    // Recursion stops at the shorter of the window and the candidate.
    if (offset != Math.min(input.length, candidate.words.length)) {

      String inputString = input[offset];

      for (int i = 0; i < candidate.words.length; i++) {
        if (!Subsets.contains(occupado, i)) {
          String candidateString = candidate.words[i];

          Alignment alignment = alignWords(candidateString, inputString);

          if (alignment != null) {
            alignment.position = i;
            int[] occupadoNew = Subsets.append(occupado, i);
            Alignment[] spaceNew = Subsets.append(space, alignment);
            matches.add(new Match(candidate, Subsets.append(space, alignment)));
            collectAlignmentsFrom(candidate, input, matches, offset + 1, occupadoNew, spaceNew);
          }
        }
      }
    }
  }

  /**
   * If either word has as many default-charset bytes as characters, both are normalized first;
   * otherwise the raw words are compared. Null means no alignment passed isAcceptable, and the
   * caller skips that pairing.
   */
  private Alignment alignWords(String expected, String given) {
    ArrayList<Alignment> alignments = new ArrayList<Alignment>();

    if (byteLengthClass(given) == 2 || byteLengthClass(expected) == 2) {
      addDerivedAlignments(expected, given, alignments);
    } else {
      addBaseAlignments(expected, given, alignments);
    }
    return pickBest(alignments);
  }

  /**
   * Smallest distance wins. On a tie the later alignment replaces best if it is unstemmed against
   * stemmed, or non-synonym against synonym. The checks run in turn, so an unstemmed synonym can
   * lose to a stemmed non-synonym. One alignWords call yields a single derived value, so the third
   * check never fires.
   */
  private Alignment pickBest(ArrayList<Alignment> alignments) {
    Alignment best = null;
    for (Alignment alignment : alignments) {
      if (isAcceptable(alignment)) {
        if (best == null) {
          best = alignment;
        } else {
          if (alignment.distance < best.distance) {
            best = alignment;
          }
          if (alignment.distance == best.distance) {
            if (!alignment.stemmed && best.stemmed) best = alignment;
            if (!alignment.synonym && best.synonym) best = alignment;
            if (!alignment.derived && best.derived) best = alignment;
          }
        }
      }
    }
    return best;
  }

  private boolean isAcceptable(Alignment a) {
    return a.similarity * 100 > minScorePercent;
  }

  /**
   * Adds the whole-word alignment, the stemmed one when both stems are non-empty, and one for the
   * expected word's closest synonym when the lexicon returns a list.
   */
  private void addDerivedAlignments(String expected, String given, List<Alignment> aa) {
    expected = TextUtils.normalize(expected);
    given = TextUtils.normalize(given);
    {
      Alignment a = new Alignment();
      a.derived = true;
      a.expectedLength = expected.length();
      a.givenLength = given.length();
      a.synonym = false;
      a.stemmed = false;
      a.distance = TextUtils.distance(expected, given);
      a.similarity = TextUtils.similarity(expected, given);
      aa.add(a);
    }

    {
      String expectedStemmed = TextUtils.stemNormalized(expected);
      String givenStemmed = TextUtils.stemNormalized(given);

      if (!expectedStemmed.isEmpty() && !givenStemmed.isEmpty()) {
        Alignment a = new Alignment();
        a.derived = true;
        a.expectedLength = expected.length();
        a.givenLength = given.length();
        a.synonym = false;
        a.stemmed = true;
        a.distance = TextUtils.distance(expectedStemmed, givenStemmed);
        a.similarity = TextUtils.similarity(expectedStemmed, givenStemmed);
        aa.add(a);
      }
    }

    // closest synonym of the expected word
    {
      int minDist = Integer.MAX_VALUE;
      String opt = "";
      // Ties keep the earliest synonym, since the comparison is strict.
      List<String> s = lexicon.synonyms(expected);
      if (s != null) {
        for (String synon : s) {
          synon = TextUtils.normalize(synon);
          int dist = TextUtils.distance(synon, given);
          if (dist < minDist) {
            minDist = dist;
            opt = synon;
          }
        }

        Alignment a = new Alignment();
        a.derived = true;
        a.expectedLength = opt.length();
        a.givenLength = given.length();
        a.synonym = true;
        a.stemmed = false;
        a.distance = TextUtils.distance(opt, given);
        a.similarity = TextUtils.similarity(opt, given);
        aa.add(a);
      }
    }
  }

  /**
   * As addDerivedAlignments, but on raw words with TextUtils.stem and unnormalized synonyms.
   */
  private void addBaseAlignments(String expected, String given, List<Alignment> aa) {
    {
      Alignment a = new Alignment();
      a.derived = false;
      a.expectedLength = expected.length();
      a.givenLength = given.length();
      a.synonym = false;
      a.stemmed = false;
      a.distance = TextUtils.distance(expected, given);
      a.similarity = TextUtils.similarity(expected, given);
      aa.add(a);
    }

    {
      String expectedStemmed = TextUtils.stem(expected);
      String givenStemmed = TextUtils.stem(given);

      if (!expectedStemmed.isEmpty() && !givenStemmed.isEmpty()) {
        Alignment a = new Alignment();
        a.derived = false;
        a.expectedLength = expected.length();
        a.givenLength = given.length();
        a.synonym = false;
        a.stemmed = true;
        a.distance = TextUtils.distance(expectedStemmed, givenStemmed);
        a.similarity = TextUtils.similarity(expectedStemmed, givenStemmed);
        aa.add(a);
      }
    }

    // closest synonym of the expected word
    {
      int minDist = Integer.MAX_VALUE;
      String opt = "";
      List<String> s = lexicon.synonyms(expected);
      if (s != null) {
        for (String synon : s) {
          int dist = TextUtils.distance(synon, given);
          if (dist < minDist) {
            minDist = dist;
            opt = synon;
          }
        }

        Alignment a = new Alignment();
        a.derived = false;
        a.expectedLength = opt.length();
        a.givenLength = given.length();
        a.synonym = true;
        a.stemmed = false;
        a.distance = TextUtils.distance(opt, given);
        a.similarity = TextUtils.similarity(opt, given);
        aa.add(a);
      }
    }
  }

  // 2 when the word is single-byte (e.g. ASCII) in the default charset, 1 otherwise
  private int byteLengthClass(String w) {
    // E.g. 'cat' has 3 characters and 3 bytes, giving 2; three two-byte UTF-8 characters give 3
    // against 6, giving 1; an empty word gives 2.
    return w.length() < w.getBytes().length ? 1 : 2;
  }

}
