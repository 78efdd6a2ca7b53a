package mobi.dorvaza.recognition;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.client.AssistantAgent;
import mobi.dorvaza.client.content.Bubble;
import mobi.dorvaza.ru.R;

public class RecognitionAgent extends AssistantAgent {

	private static final Uri FAQ_URI = Uri.parse("http://helpdesk.example/faq.html");

	/**
	 * Only the help bubble's click comes here; there is no command.
	 */
	@Override
	protected void onCommand(Request request) {
		throw new UnsupportedOperationException();
	}

	/**
	 * A bubble click replies with the help bubble. Its expander opens the FAQ page, and
	 * FLAG_ACTIVITY_NEW_TASK lets that page start from this non-activity context. The content
	 * intent is that page, immutable, so whoever sends it can fill nothing in.
	 */
	@Override
	protected void onBubbleClick(Request request) {
		Bubble bubble = new Bubble(R.layout.bubble_recognition_help);
        final Intent faq = new Intent(Intent.ACTION_VIEW, FAQ_URI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        bubble.setContentIntent(PendingIntent.getActivity(this, 0, faq, PendingIntent.FLAG_IMMUTABLE));

        // online help
        bubble.setButtonIntent(R.id.itm_expander, faq);

        request.reply(bubble);
    }
}
