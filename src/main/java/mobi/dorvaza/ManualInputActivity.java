/*
 * Lets the user edit a query text before it is processed. The editor starts with the text of a
 * pending input extra, all selected, or empty when there is none. OK sends a PROCESS_INPUT intent
 * to ConversationActivity whose data is the query uri built from the edited text. When an origin
 * uri was received, it also attaches a new pending input pairing that origin with the edited text.
 * The OK button is enabled only while the trimmed text is not empty.
 */
package mobi.dorvaza;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.content.QueryUris;
import mobi.dorvaza.ru.R;

public class ManualInputActivity extends Activity implements TextWatcher, View.OnClickListener {
	private EditText textInput;
	private Button okButton;
	private Uri pendingUri;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_manual_input);

		CharSequence text;
		// Load pending input from intent
		if (getIntent().hasExtra("mobi.dorvaza.intent.extra.PENDING_INPUT")) {
			final PendingInput input = getIntent().getParcelableExtra("mobi.dorvaza.intent.extra.PENDING_INPUT");
			text = input.getCharSequence();
			pendingUri = input.getOrigin();
		} else {
			text = "";
			pendingUri = null;
		}

		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);

		textInput = (EditText) findViewById(R.id.text);
		textInput.addTextChangedListener(this);
		textInput.setHorizontallyScrolling(false);

		// Enable multiline input
		textInput.setMaxLines(Integer.MAX_VALUE);
		// setText triggers onTextChanged, which sets OK's initial enabled state. That is why
		// okButton is looked up and the watcher added before this line.
		textInput.setText(text);
		// Selecting everything lets the first keystroke replace the prefilled text.
		textInput.setSelection(0, text.length());
	}

	@Override public void onClick(View v) {
		// Process input

		switch (v.getId()) {
			case R.id.btn_ok:
			{
				Editable editable = textInput.getText();

				Uri uri = QueryUris.toUri(editable);
				final PendingInput input;
				if (pendingUri != null) {
					input = new PendingInput(pendingUri, editable);
				} else {
					input = null;
				}

				Intent intent = new Intent("mobi.dorvaza.intent.action.PROCESS_INPUT", uri, this, ConversationActivity.class);
				if (input != null) {
					intent.putExtra("mobi.dorvaza.intent.extra.PENDING_INPUT", input);
				}
				startActivity(intent);
				finish();
			}
		}
	}

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
		String text = s.toString().trim();
		okButton.setEnabled(!text.isEmpty());
	}

	@Override public void afterTextChanged(Editable s) {}
}
