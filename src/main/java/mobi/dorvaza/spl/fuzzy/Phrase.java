/*
 * Immutable pair whose value and text are public final fields, set once by the constructor.
 */
package mobi.dorvaza.spl.fuzzy;

/**
 * A phrase that FuzzyMatcher looks for: its text, and the value a match of it gives.
 */
public class Phrase {
  public final String value;
  public final String text;

  public Phrase(String value, String text) {
    this.value = value;
    this.text = text;
  }
}
