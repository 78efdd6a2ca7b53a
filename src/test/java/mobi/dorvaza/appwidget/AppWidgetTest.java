/*
 * Checks the home-screen widgets and the launcher shortcut under Robolectric. Widgets are created
 * through ShadowAppWidgetManager and their buttons clicked, and the activity each click starts is
 * read back from the shadow application. A second test runs MicAppShortcutActivity as a reply to
 * ACTION_CREATE_SHORTCUT and inspects the shortcut intent it returns.
 */
package mobi.dorvaza.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import mobi.dorvaza.ConversationActivity;
import mobi.dorvaza.ManualInputActivity;
import mobi.dorvaza.ru.R;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks the button in the inflated widget view and returns the next activity the application
     * was asked to start. Each tap is read straight away so intents do not pile up; the result is
     * null if the click started nothing.
     */
    private Intent tap(View widget, int button) {
        widget.findViewById(button).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void anUpdateDrawsButtonsForTheMicTypingAndShortcuts() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget runs the provider's update for the given layout, and getViewFor returns the
        // view that update drew.
        View mic = widgets.getViewFor(widgets.createWidget(MicAppWidgetProvider.class, R.layout.appwidget_mic));
        View big = widgets.getViewFor(widgets.createWidget(BigAppWidgetProvider.class, R.layout.appwidget_big));

        assertEquals(new ComponentName(app, MicOverlayActivity.class), tap(mic, R.id.appwidget_btn_mic).getComponent());
        assertEquals(new ComponentName(app, MicOverlayActivity.class), tap(big, R.id.appwidget_btn_mic).getComponent());
        assertEquals(new ComponentName(app, ManualInputActivity.class),
                tap(big, R.id.appwidget_btn_manual_input).getComponent());
        Intent shortcuts = tap(big, R.id.appwidget_btn_shortcuts);
        assertEquals(new ComponentName(app, ConversationActivity.class), shortcuts.getComponent());
        // The shortcuts button opens the conversation itself, with an action that asks it to show
        // the shortcuts.
        assertEquals("mobi.dorvaza.intent.action.LAUNCH_SHORTCUTS", shortcuts.getAction());
    }

    @Test
    public void theLauncherShortcutOpensTheMicJustAboveItsIcon() {
        Activity activity = Robolectric.buildActivity(MicAppShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();

        // The activity answers the create-shortcut request with RESULT_OK and puts the shortcut
        // under EXTRA_SHORTCUT_INTENT.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent shortcut = shadowOf(activity).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(new ComponentName(app, MicOverlayActivity.class), shortcut.getComponent());
        // -16 dp in pixels, truncated toward zero. At density 1.5 this is -24; at density 1.33,
        // -21.28 truncates to -21.
        int offset = (int) (-16 * app.getResources().getDisplayMetrics().density);
        // x stays 0 and only y moves; a negative y is upward on screen.
        assertEquals(new Point(0, offset), shortcut.getParcelableExtra("mobi.dorvaza.intent.extra.SOURCE_BOUNDS_OFFSET"));
    }
}
