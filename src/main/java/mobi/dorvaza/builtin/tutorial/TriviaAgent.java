/*
 * Shows a random trivia bubble on welcome. A trivia string and a matching icon are picked from two
 * parallel resource arrays, and tapping the bubble sends the tutorial-trivia button id to
 * TutorialAgent. Commands are not handled; onCommand throws.
 */
package mobi.dorvaza.builtin.tutorial;

import android.app.PendingIntent;
import android.content.Context;
import android.content.res.TypedArray;
import android.widget.RemoteViews;

import java.util.Random;

import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.client.AssistantAgent;
import mobi.dorvaza.ru.R;

public class TriviaAgent extends AssistantAgent {

    @Override
    protected void onCommand(Request request) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void onWelcome(Request request) {

        final Context context = request.createLocalizedContext(this);
        final Random rand = new Random(System.currentTimeMillis());

        final Response response = request.createResponse();
        final RemoteViews ui = new RemoteViews(getPackageName(), R.layout.bubble_trivia);
        final PendingIntent pidTrivia = new PendingRequest(response.getUri(), TutorialAgent.class, R.id.btn_tutorial_trivia, null)
                .createPendingIntent(this);
        ui.setOnClickPendingIntent(R.id.root, pidTrivia);

        final TypedArray triviaArray = context.getResources().obtainTypedArray(R.array.trivia_strs);
        // Two-level pick: a random group index, then a random entry inside that group. The same
        // group index selects the icon, so both arrays need the same length and order.
        final int groupId = rand.nextInt(triviaArray.length());
        final CharSequence[] triviaGroup = triviaArray.getTextArray(groupId);
        final CharSequence trivia = triviaGroup[rand.nextInt(triviaGroup.length)];
        ui.setTextViewText(R.id.trivia_text, trivia);

        final TypedArray iconsArray = context.getResources().obtainTypedArray(R.array.trivia_ics);
        assert iconsArray.length() == triviaArray.length();
        // Each TypedArray is recycled only after its last read.
        triviaArray.recycle();
        final int iconResId = iconsArray.getResourceId(groupId, 0);
        iconsArray.recycle();
        ui.setImageViewResource(R.id.trivia_icon, iconResId);
        response.setValue(ui);
        request.reply(response);
    }
}
