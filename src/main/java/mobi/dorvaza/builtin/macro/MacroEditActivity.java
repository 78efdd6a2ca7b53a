/*
 * Lets the user retype one half of a macro preview. The preview's edit links open it with an
 * action naming the field, and that field's text comes fully selected so typing replaces it. On
 * OK, the edited value and the untouched other value go back to MacroAgent through startService.
 * MacroAgent posts a fresh preview, and the activity closes.
 */
package mobi.dorvaza.builtin.macro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import mobi.dorvaza.base.Session;
import mobi.dorvaza.ru.R;

public class MacroEditActivity extends Activity implements OnClickListener, Runnable {
    private EditText editText;
    private Button okButton;

    private Uri dataUri;
    private Session session;
    private String commandText;
    private String inputText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_manual_input);

        Intent intent = getIntent();
        String action = intent.getAction();

        dataUri = intent.getData();
        session = intent.getParcelableExtra("mobi.dorvaza.intent.extra.SESSION");
        commandText = intent.getStringExtra("mobi.dorvaza.intent.extra.MACRO_COMMAND");
        inputText = intent.getStringExtra("mobi.dorvaza.intent.extra.MACRO_INPUT");

        // Any action other than the command action edits the input.
        String text = action.equals("mobi.dorvaza.intent.action.MACRO_COMMAND") ? commandText : inputText;

        editText = (EditText) findViewById(R.id.text);
        editText.setText(text);
        // Wraps the text instead of scrolling sideways, and allows unlimited lines so a long input
        // stays fully visible.
        editText.setHorizontallyScrolling(false);
        editText.setMaxLines(Integer.MAX_VALUE);
        editText.setSelection(0, text.length());

        okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_ok:
            submit();
        }
    }

    @Override
    public void run() {

    }

    private void submit() {
        String text = editText.getText().toString();
        String action = getIntent().getAction();
        boolean command = action.equals("mobi.dorvaza.intent.action.MACRO_COMMAND");
        boolean input = action.equals("mobi.dorvaza.intent.action.MACRO_INPUT");
        // The MACRO action with the original template URI lets MacroAgent's onStartCommand rebuild
        // the preview for the same spot.
        Intent intent = new Intent("mobi.dorvaza.intent.action.MACRO", dataUri, this, MacroAgent.class);
        intent.setData(dataUri);
        intent.putExtra("mobi.dorvaza.intent.extra.SESSION", session);
        // The field that was not edited keeps the value from the launching intent.
        intent.putExtra("mobi.dorvaza.intent.extra.MACRO_COMMAND", command ? text : commandText);
        intent.putExtra("mobi.dorvaza.intent.extra.MACRO_INPUT", input ? text : inputText);
        startService(intent);
        // The activity finishes once the service is started, so each edit is a single round trip.
        finish();
    }
}
