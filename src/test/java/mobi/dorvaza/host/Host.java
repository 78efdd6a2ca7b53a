/*
 * Drives the app under Robolectric as a device host would: launch opens the launcher activity, and
 * back, answer and pass all end in the same settle loop. Each round of the loop moves the shadow
 * clock up to real time, idles the main looper and calls step. Step closes finishing activities,
 * opens newly started ones, delivers queued service starts, destroys services that stopped
 * themselves and fires alarms that are due. The stack holds the open activities with the top last,
 * and open and close keep only that top one resumed. Intents that resolve to no activity of this
 * package are collected in outside, and answer later returns their results to the activity that
 * asked.
 */
package mobi.dorvaza.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of the Android host Robolectric leaves out, for the start and the tests: it opens the
 * app's own Activity an intent names (a new one, or onNewIntent for a singleTask/singleTop one in
 * the stack), closes finished ones with their results, runs the app's own started services, and
 * lets the main looper run, its clock following real time, until the app settles; AlarmManager
 * alarms go off when they fall due. Services are bound for real by Robolectric
 * (robolectric.bindRealServices).
 */
public final class Host {
    /**
     * One open activity: its controller, the intent that opened it (handed back with any result),
     * and the activity that started it for a result, or null.
     */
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
    /** The app's activity that started each outside intent for a result. */
    private final Map<Intent, Activity> callers = new IdentityHashMap<Intent, Activity>();
    /** The app's started services that run, by class name. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /** The intents of the app's startService calls not yet given to their services. */
    private final List<Intent> starts = new ArrayList<Intent>();
    /**
     * Source of the startId given to onStartCommand; it is incremented first, so the first start
     * in a Host gets 1, and it is never reset while the Host lives.
     */
    private int startId;
    /** The real time up to which the main looper's clock has followed. */
    private long clock = System.currentTimeMillis();

    /**
     * The shadow instrumentation's startedServices list is swapped by reflection, so a
     * startService the app makes before this constructor runs never reaches starts.
     */
    public Host() {
        // Robolectric notes each bindService among the started services too: only startService starts one.
        ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedServices", new ArrayList<Intent.FilterComparison>() {
            @Override
            public boolean add(Intent.FilterComparison intent) {
                // A frame named bindService anywhere on the current stack marks the intent as a
                // bind; only other calls are queued. Either way super.add keeps Robolectric's own
                // record unchanged.
                if (StackWalker.getInstance().walk(frames -> frames.noneMatch(frame -> frame.getMethodName().equals("bindService")))) {
                    starts.add(intent.getIntent());
                }
                return super.add(intent);
            }
        });
    }

    /**
     * Opens the app's launcher activity, as the home screen does. Android installs every app with
     * its signatures, which Robolectric leaves unset: here the app is signed by no certificate, so
     * it trusts none.
     */
    public Activity launch() {
        // The package's mutable PackageInfo is edited in place, so the empty signatures and the
        // receiver filters set below stay for every later lookup in this test.
        final PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signatures = new Signature[0];
        // Robolectric registers the manifest's receivers for their actions alone, so one that
        // declares a type never takes a typed broadcast; Android matches the whole filter.
        for (ActivityInfo receiver : installed.receivers) {
            final List<IntentFilter> filters = shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(new ComponentName(app, receiver.name));
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                // Only a receiver with exactly one manifest filter that declares a data type gets
                // its registered filter replaced; receivers with several filters, or only actions,
                // keep what Robolectric registered.
                if (filters.size() == 1 && filters.get(0).countDataTypes() > 0 && wrapper.broadcastReceiver.getClass().getName().equals(receiver.name)) {
                    wrapper.intentFilter = filters.get(0);
                }
            }
        }
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The manifest must declare a MAIN/LAUNCHER activity in this package; without one info is
        // null and the next line throws.
        final ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        // Opened with no caller, then settled, so onCreate work and anything it starts has run
        // before the top is returned.
        open(intent, null);
        settle();
        return top();
    }

    /** Installs the device's speech recognizer as the named service, which Robolectric's SpeechRecognizer stands for. */
    public static void addRecognizer(String packageName, String name) {
        // Static and applied to the current application's package manager, so it needs no Host; it
        // must run before the code under test looks for a recognition service.
        final ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = packageName;
        recognizer.serviceInfo.name = name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.speech.RecognitionService"), recognizer);
    }

    public Activity top() {
        // Null when nothing is open; back and forResult pass this result on without a check, so
        // they need an open activity.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    public void back() {
        // A finish triggered by back is not handled here: settle's step sees isFinishing, closes
        // the activity and resumes the one below.
        top().onBackPressed();
        settle();
    }

    /**
     * Runs the main looper and starts what the app asked for until nothing has happened for a
     * while (background work, such as a server call, gets that long to post its result).
     */
    public void settle() {
        pass(0);
    }

    /** Settles once at least millis have passed on the device's clock, which is real time. */
    public void pass(long millis) {
        // quiet counts rounds in a row with nothing to do, each followed by a 50 ms sleep, so 20
        // quiet rounds mean about one idle second. For example, pass(0) returns after that second,
        // while pass(5000) runs at least 5 s; any call gives up 15 s after end even if the app
        // never settles.
        int quiet = 0;
        final long end = System.currentTimeMillis() + millis;
        final long deadline = end + 15000;
        while ((quiet < 20 || System.currentTimeMillis() < end) && System.currentTimeMillis() < deadline) {
            final long now = System.currentTimeMillis();
            // The shadow clock advances by the real time since the previous round. Because clock
            // is kept across calls, time spent between settles is caught up here too, and delayed
            // looper messages and elapsedRealtime follow wall time.
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - clock));
            clock = now;
            // Whether the looper is idle is read before idle runs, because idle empties the queue;
            // a round that ran messages or changed anything in step sets quiet back to 0.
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
        // Walks from the top down by index; close removes the entry at i, so the lower indices
        // still to visit stay valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            final Entry entry = stack.get(i);
            if (entry.controller.get().isFinishing()) {
                close(entry);
                changed = true;
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // forResult is checked before open makes the new activity the top, so the for-result
            // record is matched against the activity that made the call.
            open(intent, forResult(intent));
            changed = true;
        }
        while (!starts.isEmpty()) {
            start(starts.remove(0));
            changed = true;
        }
        // Iterates over a copy because self-stopped services are removed from the map inside the
        // loop; services Robolectric keeps bound are not in the map and are never destroyed here.
        for (ServiceController<? extends Service> service : new ArrayList<ServiceController<? extends Service>>(services.values())) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                services.remove(service.get().getClass().getName());
                service.destroy();
                changed = true;
            }
        }
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // RTC and RTC_WAKEUP alarms are compared with wall time, all other types with
            // elapsedRealtime, which pass keeps moving along with real time.
            final boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Gives the start to the app's own service the intent names: the one Robolectric runs while it
     * is bound (robolectric.bindRealServices), else one the host creates and keeps until it stops
     * itself.
     */
    private void start(Intent intent) {
        final ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        // An intent that resolves to no service, or to a service of another package, is dropped
        // without a start.
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            return;
        }
        final String name = info.serviceInfo.name;
        // Robolectric's bound-service records are read through private fields and keyed by
        // component. If the service is bound, the start goes to that running instance, so a bound
        // and started service is one object.
        final Object binding = ((Map<?, ?>) ReflectionHelpers.getField(ReflectionHelpers.getField(
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records"))
                .get(new ComponentName(info.serviceInfo.packageName, name));
        Service service = binding == null ? null : ReflectionHelpers.<Service>getField(binding, "service");
        if (service == null) {
            // Otherwise the host builds the service once, with the first intent, and reuses it for
            // later starts until step destroys it after it stops itself.
            if (!services.containsKey(name)) {
                try {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            service = services.get(name).get();
        }
        // Flags are 0 and the startId comes from the shared counter; for example, the third start
        // in a Host's life gets 3, whatever the service.
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Hands the result of an outside activity back to the app's activity that started it. */
    public void answer(Intent intent, int resultCode, Intent data) {
        // callers is an identity map, so the intent must be the very object taken from outside;
        // remove makes each result go back only once.
        shadowOf(callers.remove(intent)).receiveResult(intent, resultCode, data);
        settle();
    }

    /** The top activity when it started the intent for a result, else null. */
    private Activity forResult(Intent intent) {
        final ShadowActivity shadow = shadowOf(top());
        // Peeks first and takes the record only when its intent filter-equals the one started, so
        // an unrelated pending for-result record stays for later.
        final ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
        if (started != null && started.intent.filterEquals(intent)) {
            shadow.getNextStartedActivityForResult();
            return top();
        }
        return null;
    }

    private void open(Intent intent, Activity caller) {
        // Intents that resolve to no activity of this package are only noted, with their caller
        // when one started them for a result.
        final ActivityInfo info = resolve(intent);
        if (info == null) {
            outside.add(intent);
            if (caller != null) {
                callers.put(intent, caller);
            }
            return;
        }
        for (Entry entry : stack) {
            // The first entry from the bottom with the same class name is reused, unless its
            // launchMode is standard; every entry above it is closed before it gets onNewIntent.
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
            // Only the current top is paused and stopped; the activities below it were already
            // stopped when they were covered.
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        try {
            @SuppressWarnings("unchecked")
            final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            // setup runs the activity through create, start and resume, and the entry keeps the
            // caller so close can return the result.
            stack.add(new Entry(Robolectric.buildActivity(type, intent).setup(), intent, caller));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityInfo resolve(Intent intent) {
        final ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY limits implicit intents to activities with the DEFAULT category, and
        // an activity of another package counts as outside.
        return info != null && app.getPackageName().equals(info.activityInfo.packageName) ? info.activityInfo : null;
    }

    /** Destroys the entry; a result goes to its caller, and the activity below comes back. */
    private void close(Entry entry) {
        // wasTop is read before removal: only closing the top brings back the activity below, so
        // closing a finishing activity deeper in the stack resumes nothing.
        final boolean wasTop = top() == entry.controller.get();
        final ShadowActivity shadow = shadowOf(entry.controller.get());
        entry.controller.pause().stop().destroy();
        stack.remove(entry);
        if (entry.caller != null && !entry.caller.isDestroyed()) {
            // The result code and data are read from the shadow after destroy, and a caller that
            // is already destroyed gets no result.
            shadowOf(entry.caller).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            // The uncovered activity goes through restart and then resume, the way a stopped
            // activity returns to the front.
            stack.get(stack.size() - 1).controller.restart().resume();
        }
    }
}
