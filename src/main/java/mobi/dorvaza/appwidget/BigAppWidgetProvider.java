/*
 * Wires the buttons of the large home-screen widget to three activities and pushes that layout to
 * every widget instance passed in. Each button gets its own PendingIntent: one for the floating
 * mic, one for manual input and one for the shortcuts action of the conversation screen. All
 * instances share the same RemoteViews, so every placed widget looks and behaves the same.
 */
package mobi.dorvaza.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import mobi.dorvaza.ConversationActivity;
import mobi.dorvaza.ManualInputActivity;
import mobi.dorvaza.ru.R;

/**
 * App widget provider.
 */
public class BigAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_big);

        // The mic intent suppresses the launch animation and stays out of recents, so the overlay
        // appears over the home screen without a visible transition.
        Intent intent = new Intent(context, MicOverlayActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // All three PendingIntents use request code 0, but they stay distinct because their target
        // components differ, and PendingIntent matching compares components.
        views.setOnClickPendingIntent(R.id.appwidget_btn_mic, PendingIntent.getActivity(context, 0,
                intent, 0));

        intent = new Intent(context, ManualInputActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        views.setOnClickPendingIntent(R.id.appwidget_btn_manual_input, PendingIntent.getActivity(
                context, 0, intent, 0));

        // The shortcuts button reuses ConversationActivity with a custom action rather than a
        // dedicated activity, so that activity must branch on this action string.
        intent = new Intent(context, ConversationActivity.class);
        intent.setAction("mobi.dorvaza.intent.action.LAUNCH_SHORTCUTS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.appwidget_btn_shortcuts, PendingIntent.getActivity(
                context, 0, intent, 0));

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
