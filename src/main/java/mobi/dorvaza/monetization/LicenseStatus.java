package mobi.dorvaza.monetization;

/**
 * Helper for License status resolving
 */
public final class LicenseStatus {

    public static String getStatus(License license) {
        return license != null ? LicenseUri.getStatus(license.uri) : null;
    }

    public static boolean isTrial(License license) {
        return license != null && getStatus(license).equals("TRIAL");
    }

    public static boolean isUnlimited(License license) {
        return license != null && getStatus(license).equals("UNLIMITED");
    }

    public static boolean isValid(License license) {
        return license != null && System.currentTimeMillis() < getExpiry(license);
    }

    public static long getExpiry(License license) {
        return license != null ? LicenseUri.getExpiry(license.uri) : Long.MIN_VALUE;
    }
}
