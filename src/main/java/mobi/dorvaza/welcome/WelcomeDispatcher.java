/*
 * Finds welcome receivers for a session's uri and offers the welcome to them one at a time. The
 * list is built once in the constructor. Dispatch sends an ordered broadcast to the first entry.
 * The WelcomeResultReceiver made for that entry removes it and calls dispatch again if no pending
 * request comes back. Receivers are therefore tried in list order until one answers or the list is
 * empty.
 */
package mobi.dorvaza.welcome;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import mobi.dorvaza.base.Session;

public class WelcomeDispatcher {

    private final PackageManager packageManager;
    private final Context context;
    final Session session;
    final ArrayList<ComponentName> receivers;

    public WelcomeDispatcher(Context context, Session session){
        this.context = context;
        this.session = session;
        packageManager = context.getPackageManager();
        receivers = findReceivers();
    }


    public void dispatch(Uri uri){
        // An empty list ends the chain with nothing sent.
        if (!receivers.isEmpty()){
            ComponentName cn = receivers.get(0);
            Intent i = new Intent("mobi.dorvaza.intent.action.WELCOME");
            i.setData(uri);
            i.setComponent(cn);
            // The broadcast starts with RESULT_OK and no extras; the result receiver then sees
            // whatever the component set.
            context.sendOrderedBroadcast(i, null, new WelcomeResultReceiver(this,cn), null, Activity.RESULT_OK, null, null);
        }
    }

    private ArrayList<ComponentName> findReceivers() {
        Intent i = new Intent();
        i.setAction("mobi.dorvaza.intent.action.WELCOME");
        i.setData(session.getUri());
        String pkg = session.getUri().getAuthority();
        List<ResolveInfo> plugins = packageManager.queryBroadcastReceivers(i, 0);
        ArrayList<ComponentName> cn = new ArrayList<ComponentName>();
        for (ResolveInfo receiver : plugins) {
            ActivityInfo activityInfo = receiver.activityInfo;
            String name = activityInfo.packageName;
            boolean exported = activityInfo.exported;
            // Receivers in the package named by the uri's authority are kept even when not
            // exported; a null authority never matches.
            boolean owner = name.equals(pkg);
            if (exported||owner){
                cn.add(new ComponentName(activityInfo.packageName, activityInfo.name));
            }
        }
        return cn;
    }

}
