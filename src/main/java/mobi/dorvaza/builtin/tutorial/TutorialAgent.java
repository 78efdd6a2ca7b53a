/*
 * Builds tutorial bubbles that list example phrases for each service handling the command action
 * for the request's URI. onCommand treats the trivia bubble's button and the tutorial command
 * alike. queryTutorialServices finds the services with their metadata, and addTutorialBubble
 * replies once per service that has an examples array. A NameNotFoundException stops the loop and
 * adds an error reply after whatever bubbles were already sent.
 */
package mobi.dorvaza.builtin.tutorial;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.builtin.LegacyAgent;
import mobi.dorvaza.ru.R;

public class TutorialAgent extends LegacyAgent {
    @Override
    protected void onCommand(Request request) {
        switch (request.getResIdValue()) {
            case R.id.btn_tutorial_trivia:
            case R.id.cmd_tutorial:
                try {
                    queryTutorialServices(request);
                } catch (PackageManager.NameNotFoundException e) {
                    request.reply(getText(R.string.bubble_error_packages));
                }
                break;
        }
    }

    private void queryTutorialServices(Request request) throws PackageManager.NameNotFoundException {
        final PackageManager packages = getPackageManager();
        final Intent intent = new Intent("mobi.dorvaza.intent.action.COMMAND");
        intent.setData(request.getUri());
        // GET_META_DATA is needed so that serviceInfo.metaData carries the examples resource id
        // read in addTutorialBubble.
        for (final ResolveInfo resolveInfo : packages.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            addTutorialBubble(request, resolveInfo.serviceInfo);
        }
    }

    private void addTutorialBubble(Request request, ServiceInfo serviceInfo) throws PackageManager.NameNotFoundException {

        // skip services that are neither exported nor our own
        final String packageName = serviceInfo.packageName;
        final boolean exported = serviceInfo.exported;
        final String tutorialPackage = request.getComponent().getPackageName();
        // tutorialPackage is the package of the component that received the request, so unexported
        // services are kept only from that package.
        if (!exported && !packageName.equals(tutorialPackage)) return;
        final Bundle metaData = serviceInfo.metaData;
        final PackageManager packages = getPackageManager();
        // This lookup runs before the metadata check, so a package that cannot be resolved throws
        // even when it has no examples.
        final Resources packageResources = packages.getResourcesForApplication(packageName);

        // check if has examples
        if (metaData == null) return;
        // The value is a string-array resource id in the service's own package; 0 means the
        // service offers no tutorial.
        final int examplesResId = metaData.getInt("mobi.dorvaza.TUTORIAL_EXAMPLES", 0);
        if (examplesResId == 0) return;

        // construct response
        final Response response = request.createResponse();
        final RemoteViews tutorialUi = new RemoteViews(getPackageName(), R.layout.bubble_vertical_out);
        final RemoteViews dividerUi = new RemoteViews(getPackageName(), R.layout.divider_bubble_horz);
        // The layout is ours; the icon is the service's own package's
        final RemoteViews headerUi = new RemoteViews(getPackageName(), R.layout.bubble_tutorial_header);
        // The icon is addressed by a resource URI built from the service's package name and its
        // numeric icon id.
        headerUi.setImageViewUri(android.R.id.icon1, Uri.parse("android.resource://" + packageName + "/" + serviceInfo.icon));
        final CharSequence label = serviceInfo.loadLabel(packages);
        headerUi.setTextViewText(android.R.id.text1, label);
        tutorialUi.addView(android.R.id.list, headerUi);
        // Read through packageResources because the id is only valid in the service's package.
        final String[] examples = packageResources.getStringArray(examplesResId);
        for (final String example : examples) {
            // A divider goes before each example, separating it from the header or from the
            // previous item.
            tutorialUi.addView(android.R.id.list, dividerUi);
            // Each item gets its own pending input, built from the response with that example's
            // text, and attached as the item's click action.
            final PendingIntent pid = response.createPendingInput(example)
                    .createPendingIntent(this);
            final RemoteViews ui = new RemoteViews(getPackageName(), R.layout.bubble_tutorial_item);
            ui.setTextViewText(android.R.id.text1, example);
            ui.setOnClickPendingIntent(android.R.id.content, pid);
            tutorialUi.addView(android.R.id.list, ui);
        }
        response.setValue(tutorialUi);
        request.reply(response);
    }
}
