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
	 * A bubble click replies with the help bubble. Its expander opens the FAQ page, and
	 * FLAG_ACTIVITY_NEW_TASK lets that page start from this non-activity context.
	 */
	@Override
	protected void onBubbleClick(Request request) {
		Bubble bubble = new Bubble(R.layout.bubble_recognition_help);
        bubble.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0));

        // online help
        bubble.setButtonIntent(R.id.itm_expander, new Intent(Intent.ACTION_VIEW, FAQ_URI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        request.reply(bubble);
    }
}
