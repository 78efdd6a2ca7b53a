package mobi.dorvaza.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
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
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The app run by hand (see Start): each line of standard input is typed as a query, or said to
 * the device's speech recognizer while the mic overlay listens; "!tap TEXT" taps the first shown
 * view whose text or description holds TEXT, "!back" presses back and "!shot FILE.png" saves a
 * picture of the screen. After each, the screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {
    private final Host host = new Host();

    @Test
    public void run() throws IOException {
        LocalServer.start();
        // The device's speech recognizer, which Robolectric's SpeechRecognizer stands for.
        final ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.android.speech";
        recognizer.serviceInfo.name = "com.android.speech.RecognitionService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.speech.RecognitionService"), recognizer);
        host.launch();
        print();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            if (line.startsWith("!tap ")) {
                tap(line.substring(5).trim());
            } else if (line.equals("!back")) {
                host.back();
            } else if (line.startsWith("!shot ")) {
                shot(line.substring(6).trim());
                continue;
            } else if (host.top() instanceof MicOverlayActivity) {
                say(line);
            } else {
                type(line);
            }
            print();
        }
    }

    /** As a user types: the type bubble, the text, OK. */
    private void type(String text) {
        final List<View> bubbles = find(host.top().getWindow().getDecorView(), R.id.bubble_user_input);
        if (bubbles.isEmpty()) {
            System.out.println("(no type bubble on the screen)");
            return;
        }
        bubbles.get(bubbles.size() - 1).performClick();
        host.settle();
        final Activity input = host.top();
        ((EditText) input.findViewById(R.id.text)).setText(text);
        final View ok = input.findViewById(R.id.btn_ok);
        if (!ok.isEnabled()) {
            System.out.println("(OK is disabled)");
            host.back();
            return;
        }
        ok.performClick();
        host.settle();
    }

    /** As if the user said it to the listening recognizer. */
    private void say(String text) {
        final SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recognizer == null) {
            System.out.println("(the microphone is not listening)");
            return;
        }
        final Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Collections.singletonList(text)));
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        shadowOf(recognizer).triggerOnResults(heard);
        host.settle();
    }

    private void tap(String text) {
        final View view = findText(host.top().getWindow().getDecorView(), text);
        if (view == null) {
            System.out.println("(nothing shown holds \"" + text + "\")");
            return;
        }
        // The nearest view that takes clicks gets the tap; a list row without one, its list.
        for (View item = view; ; item = (View) item.getParent()) {
            if (item.hasOnClickListeners()) {
                item.performClick();
                break;
            }
            if (item.getParent() instanceof AdapterView) {
                final AdapterView<?> list = (AdapterView<?>) item.getParent();
                final int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                break;
            }
            if (!(item.getParent() instanceof View)) {
                break;
            }
        }
        host.settle();
    }

    private void shot(String file) throws IOException {
        final View root = host.top().getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("(saved " + file + ")");
    }

    /** The screen, one line per bubble on the conversation, one per item elsewhere. */
    private void print() {
        final Activity activity = host.top();
        System.out.println("== " + activity.getClass().getSimpleName());
        final View bubbles = activity.findViewById(R.id.bubbles);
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
        for (Intent outside : host.outside) {
            System.out.println("  (opens outside the app: " + outside + ")");
        }
        host.outside.clear();
        System.out.flush();
    }

    private static String describe(View view) {
        final List<String> items = new ArrayList<String>();
        collect(view, items);
        final StringBuilder line = new StringBuilder();
        for (String item : items) {
            line.append(line.length() == 0 ? "" : " | ").append(item);
        }
        return line.toString();
    }

    private static void collect(View view, List<String> items) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof CompoundButton) {
            items.add("[" + ((CompoundButton) view).getText() + (((CompoundButton) view).isChecked() ? " on" : " off") + "]");
        } else if (view instanceof Button) {
            items.add("[" + ((Button) view).getText() + (view.isEnabled() ? "" : " (disabled)") + "]");
        } else if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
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

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        final CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : null;
        final CharSequence described = view.getContentDescription();
        if (shown != null && shown.toString().contains(text) || described != null && described.toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
