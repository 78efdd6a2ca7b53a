/*
 * Wraps a Context so that getResources returns its own Resources object, built from the base
 * context's assets with copied display metrics and configuration. A caller-supplied configuration
 * is applied on top of that copy. The static wrap methods are the only way to build one, and
 * wrapWithLocale turns a locale into a one-field Configuration. Because the copies are separate
 * objects, the base context's own resources are left unchanged.
 */
package mobi.dorvaza.base.content;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Locale;

public final class LocalizedContext extends ContextWrapper {
    /**
     * Built once in the constructor and returned in place of the base context's resources.
     */
    private Resources resources;

    private LocalizedContext(Context context, Configuration configuration, Display display) {
        super(context);

        // propagate app's resources in sake of custom configuration setup
        Resources appResources = context.getResources();
        AssetManager assets = appResources.getAssets();
        DisplayMetrics displayMetrics = appResources.getDisplayMetrics();
        Configuration appConfig = appResources.getConfiguration();
        DisplayMetrics metrics = new DisplayMetrics();
        Configuration config = new Configuration();

        // setTo copies the values into fresh objects, so updating them never mutates the
        // application's cached metrics or configuration.
        metrics.setTo(displayMetrics);
        if (display != null) {
            // recreate DisplayMetrics from specified display rather than just take cached one
            display.getMetrics(metrics);
        }
        config.setTo(appConfig);
        if (configuration != null) {
            // update configuration
            config.updateFrom(configuration);
        }
        resources = new Resources(assets, metrics, config);
    }

    @Override
    public Resources getResources() {
        return resources;
    }

    public static Context wrap(Context context) {
        return new LocalizedContext(context, null, null);
    }

    public static Context wrapWithDefaultLocale(Context context) {
        return wrapWithLocale(context, Locale.getDefault());
    }

    public static Context wrapWithLocale(Context context, Locale locale) {
        Context result;

        // A null locale gives a plain wrap with the app's current configuration.
        if (locale == null) {
            result = wrap(context);
        } else {
            Configuration config = new Configuration();

            config.locale = locale;
            result = wrapWithConfiguration(context, config);
        }
        return result;
    }

    public static Context wrapWithConfiguration(Context context, Configuration configuration) {
        return new LocalizedContext(context, configuration, null);
    }
}
