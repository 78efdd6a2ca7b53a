/*
 * Builds the preview of a pending macro, its command and its input, as a remote-view bubble in the
 * session, and marks whether the input is understood. show dispatches the finished bubble at once
 * when the handling component is known. Otherwise it dispatches a progress placeholder and hands
 * the bubble to MacroResolver, which fills component on a background thread and sends the built
 * response. buildResponse writes command, input, template URI and component into the response
 * extras. fromRequest reads them back to rebuild a read-only bubble, which MacroAgent uses to
 * redraw a preview without its buttons.
 */
package mobi.dorvaza.builtin.macro;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Session;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.builtin.catchall.CatchAllAgent;
import mobi.dorvaza.client.content.RemoteProgressBar;
import mobi.dorvaza.ru.R;

public class MacroBubble {
    /**
     * Package-visible so MacroResolver can bind with the session URI, and look up the input, from
     * its own thread.
     */
    final Session session;
    final Context context;

    final String input;
    /**
     * The agent that would handle input, or null until resolved. Only MacroResolver and
     * fromRequest set it, and the constructors never do.
     */
    ComponentName component;
    private final String command;
    /**
     * False only for bubbles rebuilt by fromRequest. Such bubbles show no buttons and set no
     * status.
     */
    private final boolean editable;
    private final Uri templateUri;
    /**
     * A match on this agent alone counts as a failed resolution.
     */
    private final ComponentName catchAllComponent;

    public MacroBubble(Context context, Session session, Uri templateUri, String command, String input) {
        this(context, session, templateUri, command, input, true);
    }

    private MacroBubble(Context context, Session session, Uri templateUri, String command, String input,
            boolean editable) {
        this.context = context;
        this.session = session;
        this.templateUri = templateUri;
        this.command = command;
        this.input = input;
        this.editable = editable;
        catchAllComponent = new ComponentName(context, CatchAllAgent.class);
    }

    public void show(boolean speak) {
        // A bubble rebuilt from a request whose lookup found nothing still has no component, so it
        // takes this path and repeats the lookup.
        if (component != null) {
            Response response = buildResponse(speak);
            session.dispatchResponse(response);
        } else {
            Response response = new Response(templateUri);
            response.setValue(RemoteProgressBar.create());
            session.dispatchResponse(response);
            new MacroResolver(this, speak).startLookup();
        }
    }

    final Response buildResponse(boolean speak) {
        // Input that only the catch-all agent would take is not understood
        boolean resolutionFailed = component == null || component.equals(catchAllComponent);
        Response response = new Response(templateUri);
        response.putString(0, "Command", command);
        response.putString(0, "Input", input);
        response.putParcelable(0, "Template", templateUri);
        // Flattened so it fits in the extras. A null component stays null, which fromRequest
        // relies on.
        response.putString(0, "Component", component != null ? component.flattenToString() : null);

        RemoteViews templateView = new RemoteViews(context.getPackageName(), R.layout.bubble_macro_template);
        templateView.setTextViewText(R.id.bubble_macro_command_text, String.format("\"%s\"", command));
        templateView.setTextViewText(R.id.bubble_macro_input_text, String.format("\"%s\"", input));
        // The label under the input text says whether the input was understood.
        templateView.setTextViewText(R.id.bubble_macro_input_label, resolutionFailed ? context
                .getText(R.string.bubble_macro_input_unknown) : context.getText(R.string.bubble_macro_input));

        if (editable) {
            // Base intent for both edit links. It carries everything MacroEditActivity needs to
            // send the pair back to MacroAgent.
            Intent editIntent = new Intent(context, MacroEditActivity.class);
            editIntent.setData(templateUri);
            editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            editIntent.putExtra("mobi.dorvaza.intent.extra.MACRO_COMMAND", command);
            editIntent.putExtra("mobi.dorvaza.intent.extra.MACRO_INPUT", input);
            editIntent.putExtra("mobi.dorvaza.intent.extra.SESSION", session);

            // Both edit intents use request code 0 and FLAG_UPDATE_CURRENT. Their actions differ,
            // so Android keeps them as two pending intents rather than letting one overwrite the
            // other.
            Intent commandIntent = new Intent(editIntent).setAction("mobi.dorvaza.intent.action.MACRO_COMMAND");
            PendingIntent commandPendingIntent = PendingIntent.getActivity(context, 0, commandIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            templateView.setOnClickPendingIntent(R.id.bubble_macro_command, commandPendingIntent);

            Intent inputIntent = new Intent(editIntent).setAction("mobi.dorvaza.intent.action.MACRO_INPUT");
            PendingIntent inputPendingIntent = PendingIntent.getActivity(context, 0, inputIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            templateView.setOnClickPendingIntent(R.id.bubble_macro_input, inputPendingIntent);

            // Cancel and approve come back to MacroAgent as cmd_cancel and cmd_approve. Its
            // handlers read Command and Input from the request extras written above.
            PendingRequest cancelPendingRequest = response.createPendingRequest(R.id.cmd_cancel, R.id.cmd_cancel);
            PendingIntent cancelPendingIntent = cancelPendingRequest.createPendingIntent(context);
            templateView.setOnClickPendingIntent(R.id.cmd_cancel, cancelPendingIntent);

            PendingRequest approvePendingRequest = response.createPendingRequest(R.id.cmd_approve, R.id.cmd_approve);
            PendingIntent approvePendingIntent = approvePendingRequest.createPendingIntent(context);
            templateView.setOnClickPendingIntent(R.id.cmd_approve, approvePendingIntent);
        } else {
            templateView.setViewVisibility(R.id.bubble_macro_template_buttons, View.GONE);
        }

        // Approve is hidden when resolution failed, so an input that isn't understood can't be
        // saved from the preview.
        if (resolutionFailed) {
            templateView.setViewVisibility(R.id.bubble_macro_template_buttons_approve, View.GONE);
        }

        // The spoken text either asks again or reads back the command and input.
        if (speak) {
            CharSequence speech = resolutionFailed ? context.getText(R.string.bubble_macro_do_not_understand) : context
                    .getString(R.string.bubble_macro_speech, command, input);
            response.setValue(new Utterance(templateView, speech));
        } else {
            response.setValue(templateView);
        }

        // An unresolved input gets the same negative input-prompt state that MacroAgent uses. A
        // resolved one waits for a confirmation.
        if (editable) {
            if (resolutionFailed) {
                response.setStatusNegative(R.xml.mod_builtin_macro_new_input);
            } else {
                response.setStatusPositive(R.xml.mod_confirm);
            }
        }

        return response;
    }

    public static MacroBubble fromRequest(Context context, Request request) {
        Bundle extras = request.getExtras();
        Uri templateUri = (Uri) extras.getParcelable("Template");
        // A request without a Template extra did not come from a preview bubble.
        if (templateUri == null) {
            return null;
        }
        String command = extras.getString("Command");
        String input = extras.getString("Input");
        String component = extras.getString("Component");
        // Rebuilt bubbles are never editable, so showing them drops the buttons and the status.
        MacroBubble bubble = new MacroBubble(context, request.getSession(), templateUri, command, input, false);
        // No component was found for the input: unflattenFromString(null) would throw.
        bubble.component = component != null ? ComponentName.unflattenFromString(component) : null;
        return bubble;
    }
}
