/*
 * Reads a token's tag or words as a time. It notes and strips am or pm and the filler words, takes
 * hour and minutes from digits or else from number words via NumberResolver, checks the range and
 * converts to the 24-hour clock.
 */
package mobi.dorvaza.client.resolvers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.dorvaza.base.Token;
import mobi.dorvaza.client.model.Meridiem;
import mobi.dorvaza.client.model.Time;

/**
 * Resolves a spoken time: "20:30", "8.30 pm", "8 o'clock", "eight thirty am". An hour said with
 * am or pm is turned into the 24-hour clock and keeps that meridiem.
 */
public class TimeResolver implements Resolver<Time> {
    private static final Pattern DIGITS = Pattern.compile("(\\d{1,2})(?:[:.](\\d{2}))?");
    private static final Pattern AM = Pattern.compile("(?<!\\w)(am|a\\.m\\.)(?!\\w)");
    private static final Pattern PM = Pattern.compile("(?<!\\w)(pm|p\\.m\\.)(?!\\w)");
    private static final Pattern FILLERS = Pattern.compile("\\b(at|o'clock|oclock)\\b");

    private static TimeResolver instance;

    public static synchronized TimeResolver getInstance() {
        if (instance == null) {
            instance = new TimeResolver();
        }
        return instance;
    }

    @Override
    public Time resolve(Token token) {
        if (token == null) {
            return null;
        }
        final String value = token.resolveValue();
        String text = Tables.normalize(value != null ? value : token.getSource());
        // AM is tested first, so text that holds both marks counts as AM.
        final Meridiem meridiem = AM.matcher(text).find() ? Meridiem.AM
                : PM.matcher(text).find() ? Meridiem.PM : null;
        // The marks are stripped before the fillers, so "at 8.30 pm" ends up as "8.30".
        text = FILLERS.matcher(AM.matcher(PM.matcher(text).replaceAll("")).replaceAll("")).replaceAll("").trim();

        Integer hour;
        Integer minute = 0;
        final Matcher digits = DIGITS.matcher(text);
        // find takes the first digit run anywhere in the text, so "8.30" gives 8 and 30, and "8"
        // alone gives minute 0.
        if (digits.find()) {
            hour = Integer.valueOf(digits.group(1));
            if (digits.group(2) != null) {
                minute = Integer.valueOf(digits.group(2));
            }
        } else {
            // the first word is the hour, the rest the minutes
            final String[] words = text.split(" ", 2);
            final NumberResolver numbers = NumberResolver.getInstance();
            hour = numbers.parse(words[0]);
            if (words.length > 1) {
                // A minute word NumberResolver can't read gives null, which the range check below
                // turns into a null result. Text left empty, as for "pm" alone, does the same
                // through the hour.
                minute = numbers.parse(words[1]);
            }
        }
        if (hour == null || minute == null || hour > 23 || minute > 59) {
            return null;
        }
        // The range is checked before conversion, so "8.30 pm" becomes 20:30, "12 am" becomes
        // 0:00, and "12 pm" stays 12.
        if (meridiem == Meridiem.PM && hour < 12) {
            hour += 12;
        } else if (meridiem == Meridiem.AM && hour == 12) {
            hour = 0;
        }
        return new Time(hour, minute, meridiem);
    }
}
