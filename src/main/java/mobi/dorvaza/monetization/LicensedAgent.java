/*
 * Base for agents that serve requests only under a valid licence. Requests, commands and secondary
 * requests go to onLicensed or onLicensedSecondary when the request's component has a valid
 * licence, and to onUnlicensed otherwise. The static helpers look up the licence through
 * MonetizationHelper and start a thread that builds and sends a login response.
 * LegacyLicensedAgent reuses these helpers.
 */
package mobi.dorvaza.monetization;

import android.content.ComponentName;
import android.content.Context;

import mobi.dorvaza.base.BaseAgentService;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.builtin.LegacyAgent;

public abstract class LicensedAgent extends LegacyAgent {

    protected boolean isLicensed(Request req) {
        return isLicensed(this, req);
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
        resolveInBackground(this, req);
    }

    @Override
    protected final void onSecondaryRequest(Request req) {
        if (!isLicensed(req)) {
            onUnlicensed(req);
        } else {
            onLicensedSecondary(req);
        }
    }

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

    protected void onUnlicensedSecondary(Request req) {
        throw new UnsupportedOperationException();
    }

    protected abstract void onLicensed(Request req);

    public static boolean isLicensed(BaseAgentService agent, Request req) {
        return isLicensed(agent, req.getComponent());
    }

    /**
     * Valid means present and not past its expiry, as decided by LicenseStatus; a missing licence
     * counts as unlicensed.
     */
    public static boolean isLicensed(Context ctx, ComponentName component) {
        return LicenseStatus.isValid(MonetizationHelper.getLicense(ctx, component));
    }

    /**
     * Starts a new thread on every call and ResponseTask replies from it, so the calling handler
     * returns before any reply is sent.
     */
    public static void resolveInBackground(BaseAgentService agent, Request req) {
        new Thread(new ResponseTask(agent, req)).start();
    }
}
