package mobi.dorvaza.builtin.sports;

import android.content.Intent;
import android.net.Uri;

/**
 * Intents the sports bubbles open.
 */
public class SportsIntents {
    /**
     * The acknowledge tap opens the page of the sports data's source, the app's server
     * (R.string.http_prod, which a static intent can't read).
     */
    public static final Intent acknowledgeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18080/sport"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
}
