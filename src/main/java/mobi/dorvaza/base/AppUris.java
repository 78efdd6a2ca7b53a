/*
 * Static helpers build app: uris and take them apart. Every reader goes through segment, which
 * counts path segments from zero and returns null past the end, so a shorter uri yields null for
 * its deeper parts instead of failing. The builders always start again from the authority and id.
 */
package mobi.dorvaza.base;

import android.content.ComponentName;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import mobi.dorvaza.base.content.LocaleUtils;

/**
 * The uris of a dispatcher session and what is said in it. Path segments, each one deeper:
 * <pre>
 * session  app://&lt;package&gt;/&lt;id&gt;                            id = the session's locale tag
 * request  app://&lt;package&gt;/&lt;id&gt;/&lt;request tag&gt;/&lt;component&gt;
 * response app://&lt;package&gt;/&lt;id&gt;/&lt;request tag&gt;/&lt;component&gt;/&lt;response tag&gt;
 * </pre>
 * The query is left to agents and inputs.
 */
public final class AppUris {
    public static final String SCHEME = "app";

    private AppUris() {
    }

    public static Uri build(String authority, String id) {
        return new Uri.Builder().scheme(SCHEME).authority(authority).appendPath(id).build();
    }

    public static Uri buildUri(String pkg, Locale locale) {
        // toTag uses hyphens, so Locale en_US becomes the id "en-US", which getLocale parses back.
        return build(pkg, LocaleUtils.toTag(locale));
    }

    @Deprecated
    public static Uri buildLocaleUri(String pkg, Locale locale) {
        return buildUri(pkg, locale);
    }

    public static Uri buildRequestUri(Uri sessionUri, String requestTag, ComponentName component) {
        // Only the session's authority and id are kept, so any deeper segments or query on
        // sessionUri are dropped before the request parts are added. appendPath encodes the slash
        // in the flattened component, and getPathSegments decodes it again for componentOf.
        return build(sessionUri.getAuthority(), getId(sessionUri)).buildUpon()
                .appendPath(requestTag).appendPath(component.flattenToString()).build();
    }

    public static String getId(Uri uri) {
        return segment(uri, 0);
    }

    public static String getPackageName(Uri uri) {
        return uri.getAuthority();
    }

    public static Locale getLocale(Uri uri) {
        return LocaleUtils.parseLocale(getId(uri));
    }

    /**
     * A session uri, which names no request.
     */
    public static boolean isDefault(Uri uri) {
        // Also true for a uri with no path at all.
        return requestTag(uri) == null;
    }

    /**
     * A uri that names no package, so nothing can be resolved against it.
     */
    public static boolean isEmpty(Uri uri) {
        // A null or an empty authority both count as empty.
        return TextUtils.isEmpty(getPackageName(uri));
    }

    public static String getTitle(Uri uri) {
        return requestTag(uri);
    }

    public static String requestTag(Uri uri) {
        return segment(uri, 1);
    }

    public static String responseTag(Uri uri) {
        return segment(uri, 3);
    }

    public static ComponentName componentOf(Uri uri) {
        final String component = segment(uri, 2);
        return component != null ? ComponentName.unflattenFromString(component) : null;
    }

    private static String segment(Uri uri, int index) {
        final List<String> segments = uri.getPathSegments();
        return segments.size() > index ? segments.get(index) : null;
    }
}
