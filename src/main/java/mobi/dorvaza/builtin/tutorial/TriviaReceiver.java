/*
 * Binds the generic AgentReceiver to TriviaAgent by returning that agent's component.
 */
package mobi.dorvaza.builtin.tutorial;

import android.content.ComponentName;
import android.content.Context;

import mobi.dorvaza.client.receiver.AgentReceiver;

public class TriviaReceiver extends AgentReceiver {

    @Override
    protected ComponentName getAgentComponent(Context context) {
        return new ComponentName(context, TriviaAgent.class);
    }
}
