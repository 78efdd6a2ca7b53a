/*
 * Runnable that builds a login response for one request through MonetizationHelper and replies
 * with it. LicensedAgent.resolveInBackground runs it off the caller's thread.
 */
package mobi.dorvaza.monetization;

import mobi.dorvaza.base.BaseAgentService;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;

final class ResponseTask implements Runnable {

    final BaseAgentService agent;
    final Request request;

    ResponseTask(BaseAgentService agent, Request request) {
        this.agent = agent;
        this.request = request;
    }

    @Override
    public void run() {
        Response response = MonetizationHelper.resolveLoginResponse(agent, request);
        request.reply(response);
    }
}
