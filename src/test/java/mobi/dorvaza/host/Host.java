package mobi.dorvaza.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The part of the Android host Robolectric leaves out, for the start and the tests: it opens the
 * app's own Activity an intent names (a new one, or onNewIntent for a singleTask/singleTop one in
 * the stack), closes finished ones with their results, and lets the main looper run until the app
 * settles. Services are bound for real by Robolectric (robolectric.bindRealServices).
 */
public final class Host {
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Activity caller;

        Entry(ActivityController<? extends Activity> controller, Intent intent, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<Entry>();
    /** Intents for activities of other apps, which the host only notes. */
    public final List<Intent> outside = new ArrayList<Intent>();

    /**
     * Opens the app's launcher activity, as the home screen does. Android installs every app with
     * its signatures, which Robolectric leaves unset: here the app is signed by no certificate, so
     * it trusts none.
     */
    public Activity launch() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        final ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        open(intent, null);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    public void back() {
        top().onBackPressed();
        settle();
    }

    /**
     * Runs the main looper and starts what the app asked for until nothing has happened for a
     * while (background work, such as a server call, gets that long to post its result).
     */
    public void settle() {
        int quiet = 0;
        final long deadline = System.currentTimeMillis() + 15000;
        while (quiet < 20 && System.currentTimeMillis() < deadline) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= step();
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private boolean step() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            final Entry entry = stack.get(i);
            if (entry.controller.get().isFinishing()) {
                close(entry);
                changed = true;
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            open(intent, forResult(intent));
            changed = true;
        }
        return changed;
    }

    /** The top activity when it started the intent for a result, else null. */
    private Activity forResult(Intent intent) {
        final ShadowActivity shadow = shadowOf(top());
        final ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
        if (started != null && started.intent.filterEquals(intent)) {
            shadow.getNextStartedActivityForResult();
            return top();
        }
        return null;
    }

    private void open(Intent intent, Activity caller) {
        final ActivityInfo info = resolve(intent);
        if (info == null) {
            outside.add(intent);
            return;
        }
        for (Entry entry : stack) {
            if (entry.controller.get().getClass().getName().equals(info.name)
                    && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
                while (top() != entry.controller.get()) {
                    close(stack.get(stack.size() - 1));
                }
                entry.controller.newIntent(intent);
                return;
            }
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        try {
            @SuppressWarnings("unchecked")
            final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            stack.add(new Entry(Robolectric.buildActivity(type, intent).setup(), intent, caller));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityInfo resolve(Intent intent) {
        final ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && app.getPackageName().equals(info.activityInfo.packageName) ? info.activityInfo : null;
    }

    /** Destroys the entry; a result goes to its caller, and the activity below comes back. */
    private void close(Entry entry) {
        final boolean wasTop = top() == entry.controller.get();
        final ShadowActivity shadow = shadowOf(entry.controller.get());
        entry.controller.pause().stop().destroy();
        stack.remove(entry);
        if (entry.caller != null && !entry.caller.isDestroyed()) {
            shadowOf(entry.caller).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.restart().start().resume();
        }
    }
}
