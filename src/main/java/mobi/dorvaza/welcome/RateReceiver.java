/*
 * Decides, for each welcome broadcast, whether the rating agent should answer. Unless the
 * dont-bother flag is set, it increments a launch counter in its preferences and returns the
 * RateAgent component when the count is not divisible by three; otherwise it returns null.
 */
package mobi.dorvaza.welcome;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import mobi.dorvaza.client.receiver.AgentReceiver;

public class RateReceiver extends AgentReceiver {

    public final static String DONT_BOTHER = "dontBother";
    public final static String PREFS_NAME = "mobi.dorvaza.welcome.RateReceiver.PREFS";

    @Override
    protected ComponentName getAgentComponent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean dontBother = prefs.getBoolean(DONT_BOTHER,false);
        if (!dontBother){
            int counter = prefs.getInt("launchCounter",0)+1;
            // The count is saved before the skip check, so skipped launches still count: 1 and 2
            // show the agent, 3 skips, 4 shows.
            prefs.edit().putInt("launchCounter", counter).commit();
            // every third launch is skipped
            if (counter%3!=0){
                return new ComponentName(context,RateAgent.class);
            }
        }
        return null;
    }

}
