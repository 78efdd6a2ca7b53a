package mobi.dorvaza.builtin.calls;

import mobi.dorvaza.base.BaseAgentService;

/**
 * The agent for telephony commands. AssistantApplication enables it only on devices with
 * telephony; it offers no command yet, so it has no root module.
 */
public class CallsAgent extends BaseAgentService {
}
