/*
 * Runs the whole app interactively as a single test that reads standard input until it ends. It
 * first sets up the device around the app: local server, speech recognizer, camera, share targets,
 * ringtone provider and media player. Then it launches Host and, for each line, decides by prefix
 * and by what is on screen which action to take. After each line, device() answers the intents the
 * app sent outside, and print() writes the screen, any dialog, new toasts and the remaining
 * outside intents, then clears that list. The chooser and heard fields carry state from one line
 * to the next.
 */
package mobi.dorvaza.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import localserver.LocalServer;
import mobi.dorvaza.appwidget.MicOverlayActivity;
import mobi.dorvaza.ru.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/**
 * The app run by hand (see Start): each line of standard input is typed as a query, or said to
 * the device's speech recognizer while the mic overlay is shown; "!tap TEXT" taps the last shown
 * view whose text or description holds TEXT, "!back" presses back, "!shot FILE.png" saves a
 * picture of the screen, "!assist" is the assist gesture, "!wait N" lets N minutes pass and
 * "!location LAT LON" is a GPS fix. While a date or time picker is shown, a line "YYYY-MM-DD" or
 * "HH:MM" sets it; while Android's account chooser is open, a line is the Google account added
 * and picked there. After each, the screen (with a dialog shown over it) is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {
    /**
     * Host is what the console drives: top(), settle(), back(), pass(), answer() and its outside
     * list of intents that left the app.
     */
    private final Host host = new Host();
    /** Android's account chooser while it is open. */
    private Intent chooser;
    /** The recognizer's last listening, once it has heard something. */
    private Intent heard;
    /** How many toasts have been shown. */
    private int toasts;

    @Test
    public void run() throws IOException {
        // The local server is started before the app is launched.
        LocalServer.start();
        Host.addRecognizer("com.android.speech", "com.android.speech.RecognitionService");
        // The device's camera app, which answers a capture (see camera()).
        final ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        // Any image capture intent now resolves to this camera, so the app finds a camera to
        // start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The device's apps that take a shared picture.
        share("com.android.messaging", "Messages");
        share("com.android.email", "Email");
        // The device's sounds: its ringtones, and a player that plays any of them.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Ringtones());
        // Every media source reports a 30-second duration with no preparation delay, so any
        // ringtone uri can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        host.launch();
        // The first screen is printed before any input is read.
        print();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            // The dialog is taken before the command runs, so the picker checks below refer to
            // what was shown when the line was typed.
            final Dialog dialog = dialog();
            // The order of the branches matters: "!" commands first, then an open chooser takes
            // any other line (even one shaped like a date), then the pickers, then speech on the
            // overlay, and typing last.
            if (line.startsWith("!tap ")) {
                tap(line.substring(5).trim());
            } else if (line.equals("!back") && chooser != null) {
                pick(null);
            } else if (line.equals("!back")) {
                host.back();
            } else if (line.equals("!assist")) {
                RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_ASSIST).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                host.settle();
            } else if (line.startsWith("!shot ")) {
                shot(line.substring(6).trim());
                // continue skips device() and print(), so a screenshot does not reprint the
                // screen.
                continue;
            } else if (line.startsWith("!wait ")) {
                // Minutes become milliseconds: "!wait 5" passes 300000 ms.
                host.pass(Long.parseLong(line.substring(6).trim()) * 60000);
            } else if (line.startsWith("!location ")) {
                // The fix is split on whitespace, so "!location 55.75 37.62" gives two parts; a
                // malformed line throws out of run.
                final String[] fix = line.substring(10).trim().split("\\s+");
                final Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(fix[0]));
                location.setLongitude(Double.parseDouble(fix[1]));
                // An accuracy of 5 m and the current time make the fix a fresh, precise one.
                location.setAccuracy(5);
                location.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                host.settle();
            } else if (chooser != null) {
                pick(line);
            } else if (dialog instanceof DatePickerDialog && line.matches("\\d{4}-\\d{2}-\\d{2}")) {
                final String[] date = line.split("-");
                ((DatePickerDialog) dialog).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
            } else if (dialog instanceof TimePickerDialog && line.matches("\\d{1,2}:\\d{2}")) {
                final String[] time = line.split(":");
                ((TimePickerDialog) dialog).updateTime(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
            } else if (host.top() instanceof MicOverlayActivity) {
                say(line);
            } else {
                type(line);
            }
            // device() runs before print(), so intents it answers are removed and only the rest
            // are printed.
            device();
            print();
        }
    }

    /** The other apps of the device answer what the app started: the camera at once, the chooser with the next line. */
    private void device() {
        // The loop runs over a copy, because matching intents are removed from host.outside inside
        // it.
        for (Intent intent : new ArrayList<Intent>(host.outside)) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                host.outside.remove(intent);
                camera(intent);
            } else if (intent.getComponent() != null && intent.getComponent().getClassName().equals("android.accounts.ChooseTypeAndAccountActivity")) {
                host.outside.remove(intent);
                chooser = intent;
            }
        }
    }

    /** An app of the device, with that label, whose activity takes an image share. */
    private static void share(String packageName, String label) {
        // The component is the package name plus ".Share"; the label is what the app shows in its
        // share list.
        final ComponentName component = new ComponentName(packageName, packageName + ".Share");
        final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // addDataType declares a checked exception even for this fixed type, hence the wrap.
            filter.addDataType("image/*");
            packages.addIntentFilterForActivity(component, filter);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The camera app takes a plain picture into EXTRA_OUTPUT. */
    private void camera(Intent capture) {
        final Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        // Only the path of the EXTRA_OUTPUT uri is used, so the uri is written to as a file path.
        try (FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // No result data is returned, since the picture is already in the output file.
        host.answer(capture, Activity.RESULT_OK, null);
    }

    /** In the account chooser the user adds the named Google account and picks it; null cancels. */
    private void pick(String name) {
        final Intent picker = chooser;
        // chooser is cleared first, so it counts as closed whether the answer cancels or picks.
        chooser = null;
        if (name == null) {
            host.answer(picker, Activity.RESULT_CANCELED, null);
            return;
        }
        final Account account = new Account(name, "com.google");
        // The account is added to the device's AccountManager, so later lookups of that name find
        // it.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
        host.answer(picker, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
    }

    /** MediaStore's audio on the device: a few ringtones built in, each a row with the columns asked for. */
    private static final class Ringtones extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            final MatrixCursor rows = new MatrixCursor(projection);
            // Only uris with an "internal" path segment list the three titles; any other uri gets
            // an empty cursor.
            final String[] titles = uri.getPathSegments().contains("internal") ? new String[] {"Bells", "Birdsong", "Chimes"} : new String[0];
            for (int i = 0; i < titles.length; i++) {
                // Each row has one value per requested column: "_id" gets the 1-based index, a
                // quoted column name gets its text without quotes, any other column the title. For
                // example, projection {"_id", "title"} gives {2, "Birdsong"} as the second row.
                final Object[] row = new Object[projection.length];
                for (int column = 0; column < projection.length; column++) {
                    // _id, a quoted collection uri, or a title
                    row[column] = projection[column].equals("_id") ? (Object) (i + 1)
                            : projection[column].startsWith("\"") ? projection[column].replace("\"", "") : titles[i];
                }
                rows.addRow(row);
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The dialog shown over the top activity, if any. */
    private Dialog dialog() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing and belongs to the top activity or to
        // no activity; otherwise a dialog left behind by an earlier screen would be printed and
        // tapped.
        return dialog != null && dialog.isShowing() && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == host.top()) ? dialog : null;
    }

    /** As a user types: the type bubble (unless an input screen is shown), the text, OK. */
    private void type(String text) {
        // The last visible bubble in tree order is taken as the newest one.
        final List<View> bubbles = find(host.top().getWindow().getDecorView(), R.id.bubble_user_input);
        if (!bubbles.isEmpty()) {
            bubbles.get(bubbles.size() - 1).performClick();
            host.settle();
        } else if (!(host.top().findViewById(R.id.text) instanceof EditText)) {
            System.out.println("(no type bubble on the screen)");
            return;
        }
        // The top activity is read again, because clicking the bubble may have opened the input
        // screen.
        final Activity input = host.top();
        ((EditText) input.findViewById(R.id.text)).setText(text);
        final View ok = input.findViewById(R.id.btn_ok);
        if (!ok.isEnabled()) {
            System.out.println("(OK is disabled)");
            // Going back leaves the input screen instead of keeping the console stuck on it.
            host.back();
            return;
        }
        ok.performClick();
        host.settle();
    }

    /** As if the user said it to the listening recognizer: an empty line is heard as nothing. */
    private void say(String text) {
        final SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The recognizer counts as listening only if it exists, is not destroyed, has been
        // started, and its last intent has not yet been answered, so each listening takes exactly
        // one line.
        if (recognizer == null || shadowOf(recognizer).isDestroyed() || shadowOf(recognizer).getLastRecognizerIntent() == null
                || shadowOf(recognizer).getLastRecognizerIntent() == heard) {
            System.out.println("(the microphone is not listening)");
            return;
        }
        heard = shadowOf(recognizer).getLastRecognizerIntent();
        // Ready-for-speech is fired before the outcome, in the order a recognizer reports them.
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        if (text.isEmpty()) {
            // An empty line is reported as a no-match error rather than as an empty result.
            shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        } else {
            final Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Collections.singletonList(text)));
            shadowOf(recognizer).triggerOnResults(results);
        }
        host.settle();
    }

    /** Taps the newest shown view holding text that takes the tap (a word over a button lets it through). */
    private void tap(String text) {
        final Dialog dialog = dialog();
        final List<View> views = new ArrayList<View>();
        // The search covers the dialog's window when one is shown, else the top activity's.
        findText((dialog != null ? dialog.getWindow() : host.top().getWindow()).getDecorView(), text, views);
        if (views.isEmpty()) {
            System.out.println("(nothing shown holds \"" + text + "\")");
            return;
        }
        // Matches are tried from the last found backwards, until one of them or one of its parents
        // takes the click.
        for (int i = views.size() - 1; i >= 0; i--) {
            if (click(views.get(i))) {
                break;
            }
        }
        host.settle();
    }

    /** The nearest view that takes clicks gets the tap; a list row without one, its list. False when none does. */
    private static boolean click(View view) {
        // The walk goes up through the parents until something takes the click or the top of the
        // view tree is reached.
        for (View item = view; ; item = (View) item.getParent()) {
            if (item.hasOnClickListeners()) {
                item.performClick();
                return true;
            }
            // A row of a list with no click listener of its own is clicked as a list item, with
            // its position and id.
            if (item.getParent() instanceof AdapterView) {
                final AdapterView<?> list = (AdapterView<?>) item.getParent();
                final int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                return true;
            }
            if (!(item.getParent() instanceof View)) {
                return false;
            }
        }
    }

    private void shot(String file) throws IOException {
        final View root = host.top().getWindow().getDecorView();
        // Math.max(1, …) keeps the bitmap at least 1×1, since createBitmap rejects a zero width or
        // height before layout.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // The stream is closed even if compress throws.
            out.close();
        }
        System.out.println("(saved " + file + ")");
    }

    /** The screen, one line per bubble on the conversation, one per item elsewhere. */
    private void print() {
        final Activity activity = host.top();
        System.out.println("== " + activity.getClass().getSimpleName());
        final View bubbles = activity.findViewById(R.id.bubbles);
        // Only the conversation screen has a bubbles group; every other screen is printed item by
        // item.
        final ViewGroup rows = bubbles instanceof ViewGroup ? (ViewGroup) bubbles : null;
        if (rows != null) {
            for (int i = 0; i < rows.getChildCount(); i++) {
                final String line = describe(rows.getChildAt(i));
                if (!line.isEmpty()) {
                    System.out.println("  " + line);
                }
            }
        } else {
            final List<String> items = new ArrayList<String>();
            collect(activity.getWindow().getDecorView(), items);
            for (String item : items) {
                System.out.println("  " + item);
            }
        }
        final Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  -- " + dialog.getClass().getSimpleName() + ": " + describe(dialog.getWindow().getDecorView()));
        }
        // Only toasts shown since the last print are reported, counted through the toasts field,
        // and only the latest toast's text is printed.
        if (shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size() > toasts) {
            toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
            System.out.println("  (toast: " + ShadowToast.getTextOfLatestToast() + ")");
        }
        for (Intent outside : host.outside) {
            final Object stream = outside.getExtras() != null ? outside.getExtras().get(Intent.EXTRA_STREAM) : null;
            System.out.println("  (opens outside the app: " + outside + (stream != null ? " stream=" + stream : "") + ")");
        }
        // The list is cleared so each outside intent is printed once.
        host.outside.clear();
        if (chooser != null) {
            System.out.println("  (Android's account chooser is open: type the name of the Google account to add and pick, or !back)");
        }
        System.out.flush();
    }

    private static String describe(View view) {
        final List<String> items = new ArrayList<String>();
        collect(view, items);
        final StringBuilder line = new StringBuilder();
        for (String item : items) {
            // Items of one view are joined with " | " onto a single line.
            line.append(line.length() == 0 ? "" : " | ").append(item);
        }
        return line.toString();
    }

    private static void collect(View view, List<String> items) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton is tested before Button, and Button before TextView, since each extends
        // the next; the other order would print a switch as a plain button or as text.
        if (view instanceof CompoundButton) {
            items.add("[" + ((CompoundButton) view).getText() + (((CompoundButton) view).isChecked() ? " on" : " off") + "]");
        } else if (view instanceof Button) {
            items.add("[" + ((Button) view).getText() + (view.isEnabled() ? "" : " (disabled)") + "]");
        } else if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                // Clickable text is bracketed like a button, so it shows that it can be tapped.
                items.add(view.isClickable() ? "[" + text + "]" : text.toString());
            }
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            items.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), items);
            }
        }
    }

    private static List<View> find(View view, int id) {
        final List<View> found = new ArrayList<View>();
        // Unlike collect, find still searches the children of a hidden view; only the match itself
        // must be visible.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    /** The shown views whose text or description holds text, in screen order. */
    private static void findText(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        final CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : null;
        final CharSequence described = view.getContentDescription();
        // && binds tighter than ||, so a view matches if its shown text or its content description
        // holds the text.
        if (shown != null && shown.toString().contains(text) || described != null && described.toString().contains(text)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findText(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }
}
