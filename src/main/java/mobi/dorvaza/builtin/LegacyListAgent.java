package mobi.dorvaza.builtin;

import android.content.res.Configuration;

import mobi.dorvaza.client.content.RemoteListAgent;
import mobi.dorvaza.util.LocaleHelper;

/**
 * Remote list agent base that re-applies the application locale on creation and on configuration changes.
 */
@Deprecated
public abstract class LegacyListAgent extends RemoteListAgent {
    @Override
    public void onCreate() {
        super.onCreate();
        // Applied after the base onCreate so the locale is set once the list agent's own setup has
        // run.
        LocaleHelper.applyLocale(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applied after every configuration change, after the base handler has run.
        LocaleHelper.applyLocale(this);
    }
}
