/*
 * Launches the login agent only while no account is stored. Once GoogleAccounts returns an
 * account, it names no agent to launch.
 */
package mobi.dorvaza.monetization;

import android.content.ComponentName;
import android.content.Context;

import mobi.dorvaza.client.receiver.AgentLaunchReceiver;
import mobi.dorvaza.util.GoogleAccounts;

public class LoginReceiver extends AgentLaunchReceiver {
    @Override
    protected ComponentName getAgentComponent(Context ctx) {
        return GoogleAccounts.getAccount(ctx) != null ? null : new ComponentName(ctx, LoginAgent.class);
    }
}
