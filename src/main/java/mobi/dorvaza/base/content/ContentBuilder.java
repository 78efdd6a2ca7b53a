/*
 * Static helpers turn text and views into Utterance replies, copying or flattening text as needed.
 * They also pick random reply variants from string-array resources.
 */
package mobi.dorvaza.base.content;

import android.content.res.Resources;
import android.text.Spanned;
import android.text.SpannedString;

import java.util.Random;

/**
 * Builds response values. A value is shown, and its text spoken; an Utterance shows one thing
 * and speaks another.
 */
public final class ContentBuilder {
    private static final Random random = new Random();

    private ContentBuilder() {
    }

    /**
     * The text an Utterance keeps: an unchanging copy, styled text staying styled.
     */
    public static CharSequence prepareText(CharSequence text) {
        if (text instanceof Spanned) {
            // SpannedString copies the spans into text that cannot be edited, so later changes to
            // a caller's SpannableStringBuilder don't reach the Utterance.
            return new SpannedString(text);
        }
        return text != null ? text.toString() : null;
    }

    /**
     * The text without its styling.
     */
    public static String toPlainText(CharSequence text) {
        return text.toString();
    }

    /**
     * Shows display and speaks speech, which must be text.
     */
    public static Utterance build(Object display, Object speech) {
        // Speech that is not a CharSequence fails this cast with ClassCastException.
        return new Utterance(display, (CharSequence) speech);
    }

    /**
     * A text shown and spoken as it is.
     */
    public static Utterance fromText(String text) {
        return build(text, text);
    }

    /**
     * One of the string array's variants, picked at random so replies vary, formatted with args.
     */
    public static String getString(Resources resources, int arrayId, Object... args) {
        final String[] variants = resources.getStringArray(arrayId);
        // nextInt picks an index from 0 to length minus 1, and an empty array makes it throw.
        // Formatting uses the default locale.
        return String.format(variants[random.nextInt(variants.length)], args);
    }
}
