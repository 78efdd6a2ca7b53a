/*
 * Answers whether a branding feature, identified by a resource id, is on for this app, computing
 * each answer once and caching it for the life of the process. Only the Huawei feature is known:
 * it is on when the device manufacturer is Huawei and this app carries a system or updated-system
 * flag. Unknown ids resolve to false and are cached like any other.
 */
package mobi.dorvaza.compat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseBooleanArray;

import mobi.dorvaza.ru.R;

/**
 * Proprietary branding features.
 */
public final class BrandingFeatures {
    // results are computed once per feature id and cached
    private static final SparseBooleanArray cache = new SparseBooleanArray();

    /**
     * Returns {@code true} if the feature {@code featureId} is enabled for this app.
     *
     * @param context a {@link Context}
     * @param featureId feature resource identifier
     * @return {@code true} if the feature is enabled
     */
    public static boolean isFeatureEnabled(Context context, int featureId) {
        // indexOfKey is used instead of get so that a cached false is told apart from a missing
        // entry. Either way, the first call for an id stores its answer and later calls never
        // recompute it.
        boolean enabled;
        final int index = cache.indexOfKey(featureId);
        if (index >= 0) {
            enabled = cache.valueAt(index);
        } else {
            enabled = computeFeature(context, featureId);
            cache.put(featureId, enabled);
        }
        return enabled;
    }

    private static boolean computeFeature(Context context, int featureId) {
        boolean enabled = false;
        switch (featureId) {
            case R.id.branding_huawei:
                enabled = isHuaweiSystemApp(context);
                break;
        }
        return enabled;
    }

    private static boolean isHuaweiSystemApp(Context context) {
        // The manufacturer check runs first, so package info is only queried on Huawei devices.
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            return isSystemApp(context);
        }
        return false;
    }

    private static boolean isSystemApp(Context context) {
        try {
            return hasSystemFlag(context, context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package name is not expected to fail, so a failure is
            // treated as an impossible state instead of a disabled feature.
            throw new AssertionError(e);
        }
    }

    private static boolean hasSystemFlag(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        final ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, 0);
        // Either flag counts, so a system app later updated from outside the system image still
        // qualifies.
        final int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        return (app.flags & mask) != 0;
    }
}
