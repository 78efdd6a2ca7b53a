package mobi.dorvaza.builtin;

import android.content.res.Configuration;

import mobi.dorvaza.client.AssistantAgent;
import mobi.dorvaza.util.LocaleHelper;

/**
 * Agent base that re-applies the application locale on creation and on configuration changes.
 */
@Deprecated
public abstract class LegacyAgent extends AssistantAgent {
    @Override
    public void onCreate() {
        super.onCreate();
        // Applied after the base onCreate so the locale is set once the agent's own setup has run.
        LocaleHelper.applyLocale(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applied after every configuration change, after the base handler has run.
        LocaleHelper.applyLocale(this);
    }
}
