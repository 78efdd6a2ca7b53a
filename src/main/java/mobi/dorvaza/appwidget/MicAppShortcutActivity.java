/*
 * Answers a launcher's create-shortcut request by returning, at once, a shortcut that opens the
 * floating mic overlay. No UI is shown: the result is built, set and the activity finishes inside
 * onCreate.
 */
package mobi.dorvaza.appwidget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;

import mobi.dorvaza.ru.R;

public class MicAppShortcutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assert getIntent().getAction().equals(Intent.ACTION_CREATE_SHORTCUT);
        final float displayDensity = getResources().getDisplayMetrics().density;
        // Converts -16 dp to pixels, for example density 2.0 gives -32. MicOverlayActivity adds
        // this offset to the shortcut icon's bounds, so the floating mic is drawn 16 dp higher
        // than the icon's own centre.
        final int sourceBoundsOffsetY = (int) (-16 * displayDensity);
        final Intent shortcutIntent =
                new Intent(this, MicOverlayActivity.class)
                    .putExtra("mobi.dorvaza.intent.extra.SOURCE_BOUNDS_OFFSET", new Point(0, sourceBoundsOffsetY))
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // The launcher reads the name, icon and target intent from these extras to build the
        // shortcut.
        final Intent result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this,
                R.drawable.ic_launcher));
        setResult(RESULT_OK, result);
        finish();
    }
}
