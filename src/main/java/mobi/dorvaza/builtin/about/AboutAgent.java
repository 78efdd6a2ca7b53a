/*
 * Answers two assistant commands with chat bubbles built as RemoteViews. One is an about card
 * whose buttons open the agreement page, open the usages screen or start a rating flow. The other
 * is a download card showing a QR code for the app's store page. onCommand picks a handler by the
 * request's resource id, and each handler replies through the request it was given.
 */
package mobi.dorvaza.builtin.about;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.google.zxing.WriterException;

import mobi.dorvaza.base.BaseAgentService;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.QrCodes;
import mobi.dorvaza.welcome.RateAgent;

public class AboutAgent extends BaseAgentService {

    /**
     * Base store details address; showDownload adds the package name as the id query parameter,
     * and the result is both encoded in the QR code and opened on tap.
     */
    private static Uri storeUri = Uri.parse("http://play.google.com/store/apps/details"); 

    @Override
    protected void onCommand(Request request) {
        // Only these two command ids are handled; a request with any other id gets no reply here.
        switch (request.getResIdValue()) {
            case R.id.cmd_about_creators:
                showAbout(request);
                break;
            case R.id.cmd_about_download:
                showDownload(request);
                break;
        }
    }

    private void showAbout(Request request) {
        // The localized context is used only to read the agreement address, so that string follows
        // the request's locale.
        Context context = request.createLocalizedContext(this);
        Response response = request.createResponse();
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.bubble_about);
        Uri eula = Uri.parse(context.getString(R.string.eula_uri));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, eula).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
        contentView.setOnClickPendingIntent(R.id.app_agreement, pendingIntent);
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, UsagesActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
        contentView.setOnClickPendingIntent(R.id.app_uses, pendingIntent);
        // The rate button sends a pending request with the WELCOME action to RateAgent, built from
        // the current request, rather than opening an activity.
        pendingIntent = new PendingRequest.Builder("mobi.dorvaza.intent.action.WELCOME", RateAgent.class).build(request).createPendingIntent(this);
        contentView.setOnClickPendingIntent(R.id.app_rate, pendingIntent);
        response.setValue(contentView);
        request.reply(response);
    }

    private void showDownload(Request request) {
        Context context = request.createLocalizedContext(this);
        Uri link = storeUri.buildUpon()
                .appendQueryParameter("id", this.getPackageName())
                .build();
        
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // The QR side is the screen width minus 15 dp of margin: at density 2.0 and a width of
        // 1080 px the margin is 30 px and the square is 1050 px, with the cast dropping any
        // fraction.
        float margins = 15 * metrics.density;
        float sizeEstimation = metrics.widthPixels - margins;
        int size = (int) sizeEstimation;

        Intent intent = new Intent(Intent.ACTION_VIEW, link).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // If encoding fails, the catch replies with the localized service error text instead
            // of a bubble.
            Bitmap bitmap = QrCodes.encode(link.toString(), size, size);
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.bubble_about_qr);
            views.setBitmap(R.id.qr_code, "setImageBitmap", bitmap);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.qr_code, pendingIntent);
            request.reply(views);
        } catch (WriterException e) {
            e.printStackTrace();
            request.reply(context.getString(R.string.error_service));
        }
    }
}
