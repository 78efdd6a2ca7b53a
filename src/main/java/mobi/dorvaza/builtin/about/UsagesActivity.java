/*
 * Activity started from the about bubble's usages button; it only shows the usages layout and
 * keeps no state.
 */
package mobi.dorvaza.builtin.about;

import android.app.Activity;
import android.os.Bundle;

import mobi.dorvaza.ru.R;

/**
 * Screen that shows the usages layout.
 */
public class UsagesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_usages);
    }
}
