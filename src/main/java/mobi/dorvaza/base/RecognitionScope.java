package mobi.dorvaza.base;

import android.content.ComponentName;
import android.os.Parcel;

import java.util.Locale;

import mobi.dorvaza.base.content.LocaleUtils;

/**
 * The class that describes user modal scope. Modality presentation is component + resource id + scope type.
 */
public final class RecognitionScope {
    private final int scope;
    private final ComponentName component;
    private final ResId resId;
    private final Locale locale;

    /**
     * Constructor for a modal scope without locale
     *
     * @param component component name
     * @param resId     resource ID
     * @param scope     scope type
     */
    public RecognitionScope(ComponentName component, ResId resId, int scope) {
        this(component, resId, scope, null);
    }

    /**
     * Constructor for a localized modal scope
     *
     * @param component component name
     * @param resId     resource ID
     * @param scope     scope type
     * @param locale    locale
     * @throws IllegalArgumentException if locale and scope flags do not match or the locale has no language
     */
    public RecognitionScope(ComponentName component, ResId resId, int scope, Locale locale) {
        validateScope(scope, locale);

        this.component = component;
        this.resId = resId;
        this.scope = scope;
        this.locale = locale;
    }

    public int getScope() {
        return scope;
    }

    public ComponentName getComponent() {
        return component;
    }

    public ResId getResId() {
        return resId;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * The scope int doubles as the null marker, so an instance with scope -1 would read back as
     * null.
     */
    public static RecognitionScope read(Parcel in) {
        int scope = in.readInt();

        if (scope == -1) {
            return null;
        } else {
            ComponentName component = in.readParcelable(ComponentName.class.getClassLoader());
            ResId resId = in.readParcelable(ResId.class.getClassLoader());
            // Rebuilding through the constructor reruns validateScope, so a parcel whose locale
            // and flags disagree throws IllegalArgumentException.
            Locale locale = LocaleUtils.parseLocale(in.readString());

            return new RecognitionScope(component, resId, scope, locale);
        }
    }

    public static void write(RecognitionScope recognitionScope, Parcel dest, int flags) {
        if (recognitionScope == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(recognitionScope.scope);
            dest.writeParcelable(recognitionScope.component, flags);
            dest.writeParcelable(recognitionScope.resId, flags);
            // read() turns this string back into a Locale with LocaleUtils.parseLocale.
            dest.writeString(LocaleUtils.formatLocale(recognitionScope.locale));
        }
    }

    /**
     * With a locale, the language must be non-empty and both bits 0x20 and 1 must be set; without
     * one, bit 0x20 must be clear. For example, 0x21 with "en" passes, 0x20 with "en" fails, and
     * 0x21 with no locale fails.
     */
    private static void validateScope(int scope, Locale locale) {
        if (locale != null) {
            if (locale.getLanguage().isEmpty()) {
                throw new IllegalArgumentException("Locale should have language specified");
            } else if ((scope & 0x20) == 0
                    || (scope & 1) == 0) {
                throw new IllegalArgumentException("Locales supported only got foreign modal scopes");
            }
        } else {
            if ((scope & 0x20) != 0) {
                throw new IllegalArgumentException("Locale should be specified for foreign scopes");
            }
        }
    }
}
