/*
 * Answers licence questions from the uri terms through LicenseUri. A null licence counts as
 * absent: it has no status, is not valid, and has expiry Long.MIN_VALUE so that any time
 * comparison fails.
 */
package mobi.dorvaza.monetization;

/**
 * Helper for License status resolving
 */
public final class LicenseStatus {

    /**
     * Returns null for a null licence; a uri with another scheme throws IllegalArgumentException.
     */
    public static String getStatus(License license) {
        return license != null ? LicenseUri.getStatus(license.uri) : null;
    }

    public static boolean isTrial(License license) {
        return license != null && getStatus(license).equals("TRIAL");
    }

    public static boolean isUnlimited(License license) {
        return license != null && getStatus(license).equals("UNLIMITED");
    }

    /**
     * Compares expiry with the current wall clock. Terms with no date give Long.MAX_VALUE, so such
     * a licence stays valid.
     */
    public static boolean isValid(License license) {
        return license != null && System.currentTimeMillis() < getExpiry(license);
    }

    /**
     * Paid and in force: a valid licence that is not a trial. Speech, hands-free and the full
     * catalogue need it; a running trial does not count.
     */
    public static boolean isPurchased(License license) {
        return isValid(license) && !isTrial(license);
    }

    /**
     * Reads the terms, so a licence whose terms are not a licence uri or carry a bad date throws
     * IllegalArgumentException here rather than in a later read.
     */
    public static void checkLicense(License license) {
        getExpiry(license);
    }

    public static long getExpiry(License license) {
        return license != null ? LicenseUri.getExpiry(license.uri) : Long.MIN_VALUE;
    }
}
