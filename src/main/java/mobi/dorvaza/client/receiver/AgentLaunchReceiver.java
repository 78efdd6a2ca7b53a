package mobi.dorvaza.client.receiver;

/**
 * The name monetization/LoginReceiver extends: the same WELCOME receiver as AgentReceiver.
 */
public abstract class AgentLaunchReceiver extends AgentReceiver {
}
