/*
 * Turns a token into a Date. A tag or a dates.txt word gives an offset that resolve applies to
 * today; any other text goes to parse, which picks month names, weekdays, day numbers and years
 * out of its words.
 */
package mobi.dorvaza.client.resolvers;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobi.dorvaza.base.Token;
import mobi.dorvaza.client.model.Date;

/**
 * Resolves a spoken date: a word from dates.txt ("tomorrow", "next week"), a weekday (its next
 * occurrence, today included) or a day and month name with an optional year ("5th of March
 * 2024"). A tag is written like the values in dates.txt: "N" is the day N days from today, "wN"
 * the week (Monday to Sunday) N weeks from this one.
 */
public class DateResolver implements Resolver<Date> {
    private static DateResolver instance;

    private final Map<String, String> words = new HashMap<String, String>();
    private final Map<String, Integer> months = new HashMap<String, Integer>();
    private final Map<String, Integer> weekdays = new HashMap<String, Integer>();

    private DateResolver() {
        for (String[] row : Tables.read("dates.txt")) {
            words.put(row[0], row[1]);
        }
        final DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.ENGLISH);
        for (int i = 0; i < 12; i++) {
            months.put(Tables.normalize(symbols.getMonths()[i]), i);
            months.put(Tables.normalize(symbols.getShortMonths()[i]), i);
        }
        // Calendar.SUNDAY to SATURDAY are 1 to 7, so weekday values are never 0, which parse
        // relies on when it tests weekday > 0.
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            weekdays.put(Tables.normalize(symbols.getWeekdays()[i]), i);
        }
    }

    public static synchronized DateResolver getInstance() {
        if (instance == null) {
            instance = new DateResolver();
        }
        return instance;
    }

    @Override
    public Date resolve(Token token) {
        if (token == null) {
            return null;
        }
        String value = token.resolveValue();
        if (value == null) {
            final String text = Tables.normalize(token.getSource());
            value = words.get(text);
            if (value == null) {
                return parse(text);
            }
        }
        final Calendar day = Calendar.getInstance();
        if (value.startsWith("w")) {
            // back to this week's Monday, then on by whole weeks
            day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 7 * Integer.parseInt(value.substring(1)));
            final Calendar sunday = (Calendar) day.clone();
            sunday.add(Calendar.DATE, 6);
            return new Date(day, sunday);
        }
        // A plain number is a day offset: "0" is today, "1" tomorrow, "-1" yesterday. The time of
        // day stays the current one.
        day.add(Calendar.DATE, Integer.parseInt(value));
        return new Date(day);
    }

    private Date parse(String text) {
        int month = -1;
        int dayOfMonth = -1;
        int year = -1;
        int weekday = -1;
        // Later words overwrite earlier ones of the same kind. A suffix such as in "5th" is
        // stripped to "5" before the digit checks, and words of no known kind are skipped.
        for (String word : text.split("[\\s,]+")) {
            final String number = word.replaceFirst("^(\\d+)(st|nd|rd|th)?$", "$1");
            if (months.containsKey(word)) {
                month = months.get(word);
            } else if (weekdays.containsKey(word)) {
                weekday = weekdays.get(word);
            } else if (number.matches("\\d{1,2}")) {
                dayOfMonth = Integer.parseInt(number);
            } else if (number.matches("\\d{4}")) {
                year = Integer.parseInt(number);
            }
        }
        final Calendar day = Calendar.getInstance();
        // A day without a month, or a month without a day, falls through to the weekday test. With
        // no year, the current year is kept.
        if (month >= 0 && dayOfMonth > 0) {
            if (year > 0) {
                day.set(Calendar.YEAR, year);
            }
            day.set(Calendar.MONTH, month);
            day.set(Calendar.DATE, dayOfMonth);
            return new Date(day);
        }
        if (weekday > 0) {
            // Counts the days ahead to the named weekday, today giving 0. On a Wednesday (4),
            // "friday" (6) gives (6 - 4 + 7) % 7 = 2.
            day.add(Calendar.DATE, (weekday - day.get(Calendar.DAY_OF_WEEK) + 7) % 7);
            return new Date(day);
        }
        return null;
    }
}
