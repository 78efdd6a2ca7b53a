/*
 * Runs the spoken dialog that creates, previews, approves, cancels and deletes macros, and stores
 * them in MacroStore. onCommand routes each request by the resource id of the step it answers. A
 * new macro moves from a command prompt to an input prompt to a MacroBubble preview, or straight
 * to the preview when the phrase already holds both parts. The preview's approve and cancel
 * buttons come back here and read Command and Input from the request extras. onStartCommand is the
 * path back from MacroEditActivity. It shows the edited pair as a fresh preview.
 */
package mobi.dorvaza.builtin.macro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Session;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.builtin.LegacyAgent;
import mobi.dorvaza.ru.R;

public class MacroAgent extends LegacyAgent {
    /**
     * Opened once in onCreate. The save, lookup and delete handlers all use this one instance.
     */
    private MacroStore store;

    @Override
    public void onCreate() {
        super.onCreate();
        store = MacroStore.open(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entered when MacroEditActivity starts this service with an edited command and input. The
        // preview is posted again with those values, and the service stops at once because nothing
        // else stays pending.
        Session session = intent.getParcelableExtra("mobi.dorvaza.intent.extra.SESSION");
        Uri originUri = intent.getData();
        String command = intent.getStringExtra("mobi.dorvaza.intent.extra.MACRO_COMMAND");
        String input = intent.getStringExtra("mobi.dorvaza.intent.extra.MACRO_INPUT");
        postMacroBubble(session, originUri, command, input);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    protected void onCommand(Request r) {
        // The resource id names the dialog step this request answers. cmd_macro_new,
        // cmd_macro_new_command and cmd_macro_new_input walk from command to input to preview.
        // cmd_approve and cmd_cancel arrive from the preview's buttons.
        switch (r.getResIdValue()) {
        case R.id.cmd_macro_new:
            promptForCommand(r);
            break;
        case R.id.cmd_macro_new_command:
            promptForInput(r);
            break;
        case R.id.cmd_macro_new_input:
            createFromInput(r);
            break;
        case R.id.cmd_macro_create:
            createMacro(r);
            break;
        case R.id.cmd_macro_delete:
            deleteMacro(r);
            break;
        case R.id.cmd_approve:
            approveMacro(r);
            break;
        case R.id.cmd_cancel:
            cancelMacro(r);
            break;
        }
    }

    private void deleteMacro(Request r) {
        // Lookup and delete both normalize the name, so case and spacing don't matter. The reply
        // echoes the name as spoken.
        String name = r.getToken().find("Macro").getSource();
        CharSequence macro = store.lookup(name);
        if (macro == null) {
            r.reply(getText(R.string.bubble_macro_not_found));
        } else {
            store.delete(name);
            r.reply(getString(R.string.bubble_macro_delete, name));
        }
    }

    @Override
    protected void onCancel(Request r) {
        // Only the two prompt states get a reply on cancel. Any other id falls through without
        // one.
        switch (r.getResIdValue()) {
        case R.xml.mod_builtin_macro_new_command:
        case R.xml.mod_builtin_macro_new_input:
            dismissBubble(r);
            r.reply(getText(R.string.bubble_macro_cancel_empty));
        }
    }

    private void promptForCommand(Request r) {
        Token input = r.getToken();
        Response response = r.createResponse();
        Token macro = input.find("Macro");
        // A missing Macro token counts as empty text.
        String text = macro != null ? macro.getSource() : "";
        // With no name, the reply asks for the command and is tagged with the command-prompt
        // state. With a name, the name is kept as Command and the reply goes straight to asking
        // for the input.
        if (text.isEmpty()) {
            response.setValue(getText(R.string.bubble_macro_new_command));
            response.setStatusNegative(R.xml.mod_builtin_macro_new_command);
        } else {
            response.putString(0, "Command", text);
            response.setValue(getText(R.string.bubble_macro_new_input));
            response.setStatusNegative(R.xml.mod_builtin_macro_new_input);
        }
        r.reply(response);
    }

    private void promptForInput(Request r) {
        Response response = r.createResponse();
        response.setValue(getText(R.string.bubble_macro_new_input));
        response.setStatusNegative(R.xml.mod_builtin_macro_new_input);
        // The whole spoken phrase becomes the command name. It is carried in the response so the
        // input step can read it back from its extras.
        response.putString(0, "Command", r.getToken().getSource());
        r.reply(response);
    }

    private void createFromInput(Request r) {
        // The input prompt is cleared before the preview bubble takes its place.
        dismissBubble(r);
        Bundle args = r.getExtras();
        String command = args.getString("Command");
        String input = r.getToken().getSource();
        showMacroBubble(r, command, input);
    }

    private void createMacro(Request r) {
        Token root = r.getToken();
        Token commandToken = root.find("Command");
        Token inputToken = root.find("Input");
        Token macroToken = root.find("Macro");
        String commandText = commandToken != null ? commandToken.getSource() : "";
        String inputText = inputToken != null ? inputToken.getSource() : "";
        String macroText = macroToken != null ? macroToken.getSource() : "";
        String command = null;
        String input = null;
        // The separate Command and Input tokens are used only when both are non-empty.
        if (commandText.isEmpty() || inputText.isEmpty()) {
            // "<command> <input>" spoken as a single phrase
            if (!macroText.isEmpty()) {
                // Splitting with a limit of 2 keeps the rest of the phrase whole. For example,
                // "home call mom" gives command "home" and input "call mom". A single word such as
                // "home" leaves input null.
                String[] parts = macroText.split("\\s+", 2);
                if (parts.length > 0) {
                    command = parts[0];
                }
                if (parts.length > 1) {
                    input = parts[1];
                }
            }
        } else {
            command = commandText;
            input = inputText;
        }
        // An incomplete pair falls back to the prompts. When the Macro text is non-empty, the
        // prompts reuse all of it as the command.
        if (command == null || input == null) {
            promptForCommand(r);
        } else {
            showMacroBubble(r, command, input);
        }
    }

    private void showMacroBubble(Request request, String macro, String input) {
        // This request's response URI becomes the bubble's template URI.
        postMacroBubble(request.getSession(), request.buildResponseUri(), macro, input);
    }

    private void postMacroBubble(Session session, Uri uri, String macro, String input) {
        MacroBubble bubble = new MacroBubble(this, session, uri, macro, input);
        bubble.show(true);
    }

    private void approveMacro(Request request) {
        // Approving stores the Command and Input pair from the extras. It replaces any macro with
        // the same normalized name.
        dismissBubble(request);
        Bundle extras = request.getExtras();
        String command = extras.getString("Command");
        String input = extras.getString("Input");
        store.save(command, input);
        request.reply(getString(R.string.bubble_macro_approve, command));
    }

    private void cancelMacro(Request request) {
        // Nothing is stored on cancel. The reply names the discarded command.
        dismissBubble(request);
        Bundle extras = request.getExtras();
        String command = extras.getString("Command");
        request.reply(getString(R.string.bubble_macro_cancel, command));
    }

    private void dismissBubble(Request request) {
        // fromRequest gives null when the request carries no Template extra, and then nothing is
        // redrawn. Otherwise the bubble is redrawn as a read-only copy, without speech.
        MacroBubble bubble = MacroBubble.fromRequest(this, request);
        if (bubble != null) {
            bubble.show(false);
        }
    }
}
