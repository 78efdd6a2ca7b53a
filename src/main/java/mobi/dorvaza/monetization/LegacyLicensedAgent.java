/*
 * Gates a list-style agent behind a licence check. Requests, commands and secondary requests reach
 * the subclass only when the request's component holds a valid licence, and otherwise go to
 * onUnlicensed. Both the check and the default unlicensed reply come from LicensedAgent's static
 * helpers, so the two agent bases share one rule.
 */
package mobi.dorvaza.monetization;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.builtin.LegacyListAgent;

@Deprecated
public abstract class LegacyLicensedAgent extends LegacyListAgent {

    /**
     * Override this to change the licence rule for every entry point at once.
     */
    protected boolean isLicensed(Request req) {
        return LicensedAgent.isLicensed(this, req);
    }

    @Override
    protected final void onRequest(Request req) {
        if (!isLicensed(req)) {
            onUnlicensed(req);
        } else {
            onLicensed(req);
        }
    }


    /**
     * A command is a request like any other, so it passes the licence check in onRequest.
     */
    @Override
    protected final void onCommand(Request req) {
        onRequest(req);
    }

    protected void onUnlicensed(Request req) {
        LicensedAgent.resolveInBackground(this, req);
    }

    @Override
    protected final void onSecondaryRequest(Request req) {
        if (!isLicensed(req)) {
            onUnlicensed(req);
        } else {
            onLicensedSecondary(req);
        }
    }

    /**
     * Subclasses that accept secondary requests must override this, because the default throws.
     */
    protected void onLicensedSecondary(Request req) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final void onAlternateRequest(Request req) {
        if (isLicensed(req)) {
            onUnlicensed(req);
        } else {
            onUnlicensedSecondary(req);
        }
    }

    private void onUnlicensedSecondary(Request req) {
        throw new UnsupportedOperationException();
    }

    protected abstract void onLicensed(Request req);
}
