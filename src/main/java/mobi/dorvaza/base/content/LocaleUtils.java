/*
 * Static helpers convert between locales and the text forms they travel in. They also test whether
 * a locale falls under a list, where a bare language covers all its countries.
 */
package mobi.dorvaza.base.content;

import java.util.Locale;

/**
 * Locale names as the manifest, parcels and uris carry them: "en", "en_US" or "en-US".
 */
public final class LocaleUtils {
    private LocaleUtils() {
    }

    /**
     * Null or blank text gives null.
     */
    public static Locale parseLocale(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // Underscores become hyphens so that forLanguageTag accepts both forms: "en_US" and
        // "en-US" each give Locale en_US.
        return Locale.forLanguageTag(text.trim().replace('_', '-'));
    }

    public static String formatLocale(Locale locale) {
        // toString keeps the underscore form, "en_US", unlike toTag.
        return locale != null ? locale.toString() : null;
    }

    /**
     * A comma- or space-separated list; null text gives null.
     */
    public static Locale[] parseLocales(String text) {
        if (text == null) {
            return null;
        }
        // Blank text yields an empty array, not null. Example: "en, de_DE" splits on the run of
        // comma and space into "en" and "de_DE".
        final String[] names = text.trim().isEmpty() ? new String[0] : text.trim().split("[,\\s]+");
        final Locale[] locales = new Locale[names.length];
        for (int i = 0; i < names.length; i++) {
            locales[i] = parseLocale(names[i]);
        }
        return locales;
    }

    /**
     * An entry without a country stands for every country of its language. A null array holds
     * nothing.
     */
    public static boolean contains(Locale[] locales, Locale locale) {
        if (locales != null) {
            for (Locale entry : locales) {
                // locale must not be null. Example: {en} holds en_GB, but {en_US} does not.
                if (entry.getLanguage().equals(locale.getLanguage())
                        && (entry.getCountry().isEmpty() || entry.getCountry().equals(locale.getCountry()))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String toTag(Locale locale) {
        return locale.toLanguageTag();
    }

    public static String toLanguage(Locale locale) {
        return locale.getLanguage();
    }
}
