/*
 * Lists the identifiers of the features that can be licensed.
 */
package mobi.dorvaza.monetization;

/**
 * Licensed features
 */
public final class LicenseFeatures {

    public static final String[] FEATURES = {
            "mobi.dorvaza.builtin.PRO",
            "mobi.dorvaza.tts.VOICE"
    };
}
