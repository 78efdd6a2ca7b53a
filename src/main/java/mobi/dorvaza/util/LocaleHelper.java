/*
 * Reads the app's supported and default locales from manifest metadata, and uses them to check a
 * locale or to force the resources' configuration locale. Metadata is parsed once per package and
 * cached in statics, and every public method loads it first. applyLocale prefers the declared
 * default, then the first supported locale.
 */
package mobi.dorvaza.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Locale;

import mobi.dorvaza.base.content.LocaleUtils;

public final class LocaleHelper {
    private static Locale[] supportedLocales;
    private static Locale defaultLocale;

    private static String cachedPackage;

    private LocaleHelper() {
    }

    public static boolean isLocaleSupported(Context context) {
        return isLocaleSupported(context, Locale.getDefault());
    }

    public static boolean isLocaleSupported(Context context, Locale locale) {
        loadMetadata(context);
        return isSupported(locale);
    }

    public static void applyLocale(Context context) {
        loadMetadata(context);
        Configuration config = new Configuration();
        config.locale = chooseLocale();
        context.getResources().updateConfiguration(config, null);
    }

    private static boolean isSupported(Locale locale) {
        // A null locale always counts as supported.
        return locale == null || LocaleUtils.contains(supportedLocales, locale);
    }

    /**
     * Returns the default locale, else the first supported locale, else null when neither was
     * declared.
     */
    private static Locale chooseLocale() {
        assert supportedLocales == null || supportedLocales.length > 0;
        return defaultLocale != null ? defaultLocale :
                supportedLocales != null ? supportedLocales[0] :
                        null;
    }

    private static void loadMetadata(Context context) {
        final String pkg = context.getPackageName();
        if (cachedPackage == null || !cachedPackage.equals(pkg)) {
            supportedLocales = null;
            defaultLocale = null;
            try {
                ApplicationInfo app = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;
                // Without a metadata bundle cachedPackage stays unset, so the next call reads the
                // package info again.
                if (bundle != null) {
                    String supportedList = bundle.getString("mobi.dorvaza.SUPPORTED_LOCALES");
                    String defaultList = bundle.getString("mobi.dorvaza.DEFAULT_LOCALE");
                    supportedLocales = LocaleUtils.parseLocales(supportedList);
                    defaultLocale = LocaleUtils.parseLocale(defaultList);
                    // An empty list is rejected, and a default must appear in the supported list.
                    // Both checks throw IllegalArgumentException before the package is cached, so
                    // later calls retry and throw again.
                    if (supportedLocales != null && supportedLocales.length == 0) {
                        throw new IllegalArgumentException("Supported locales list is empty");
                    }
                    if (defaultLocale != null && !LocaleUtils.contains(supportedLocales, defaultLocale)) {
                        throw new IllegalArgumentException(String.format(
                                "Default locale is \"%s\" not in list of supported locales \"%s\"",
                                defaultList, supportedList));
                    }
                    cachedPackage = pkg;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A missing own package is rethrown unchecked.
                throw new IllegalArgumentException(e);
            }
        }
    }
}
