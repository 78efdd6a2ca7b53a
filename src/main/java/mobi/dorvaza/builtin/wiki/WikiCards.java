/*
 * Turns one WikiData into a card (RemoteViews plus spoken text) and builds the spoken summary for
 * a list of titles. toUtterance pairs buildRemoteViews with a summary of the article.
 * buildRemoteViews picks between a text-only and an image layout and makes the card open the
 * article URL when tapped.
 */
package mobi.dorvaza.builtin.wiki;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.ru.R;

public class WikiCards {

    public static Utterance toUtterance(Context ctx, WikiData data) {
        RemoteViews view = buildRemoteViews(ctx, data);
        // The speech uses a 200 limit, while text-only descriptions on the card use 300.
        String speech = data.getSummary(200);
        return new Utterance(view, speech);
    }

    public static RemoteViews buildRemoteViews(Context context, WikiData item) {

        RemoteViews rootView = new RemoteViews(context.getPackageName(), R.layout.bubble_wiki_details);
        rootView.setTextViewText(R.id.wiki_title, item.title);

        // With no image URL the card shows only the title and the 300-limit summary.
        if (item.imageUrl == null || item.imageUrl.length() == 0) {
            // для статьи без картинки печатаем весь контент до определённого кол-ва символов
            rootView.setTextViewText(R.id.wiki_desc, item.getSummary(300));
        } else {
            String imageUrl = item.imageUrl;
            try {
                // The image is downloaded on the calling thread. Android forbids network access on
                // the main thread, so this must run off it, as it does from onBackground. Only
                // IOException falls back to text, content that is no image among them.
                InputStream content = (InputStream)new URL(imageUrl).getContent();
                Bitmap bitmap = BitmapFactory.decodeStream(content);
                content.close();
                // BitmapFactory.decodeStream returns null for data it cannot decode. Throwing
                // IOException here sends that case to the same text fallback as a failed download.
                if (bitmap == null) {
                    throw new IOException("No image at " + imageUrl);
                }
                rootView.setImageViewBitmap(R.id.wiki_image, bitmap);

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);

                // Pixels left beside the image. For example, a 1080-wide screen with an 800-wide
                // bitmap leaves 280, which is below 300, so the full summary goes into wiki_desc.
                // With a 400-wide bitmap 680 is left, and the paragraph layout below is used.
                int leftScreenSpace = metrics.widthPixels - bitmap.getWidth();
                if (leftScreenSpace < 300) {
                    rootView.setTextViewText(R.id.wiki_desc, item.getSummary(300));
                } else {
                    // This branch needs at least one paragraph. An empty list throws
                    // IndexOutOfBoundsException, which the IOException catch does not handle.
                    String firstParagraph = item.paragraphs.get(0);
                    if (firstParagraph.length() <= 200) {
                        rootView.setTextViewText(R.id.wiki_text, firstParagraph);
                        // With a single short paragraph, wiki_desc is left unset and only
                        // wiki_text shows.
                        if (item.paragraphs.size() > 1) {
                            rootView.setTextViewText(R.id.wiki_desc, item.getSummary(200, 1));
                        }
                    } else {
                        rootView.setTextViewText(R.id.wiki_desc, item.getSummary(300));
                    }
                }


            } catch (IOException e) {
                e.printStackTrace();
                rootView.setTextViewText(R.id.wiki_desc, item.getSummary(300));
            }
        }

        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
        // NEW_TASK is needed because the context may not be an Activity. Request code 0 is shared
        // by every card, but PendingIntent matching includes the data URI, so cards with different
        // URLs keep separate intents.
        browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, browse, 0);
        rootView.setOnClickPendingIntent(R.id.itm_expander, pendingIntent);

        return rootView;
    }

    /**
     * Speaks at most five titles, each followed by ". ", then appends the "more" phrase if any are
     * left. For example, seven items give five titles plus the phrase. Three items stop the loop
     * at counter 3, leave 0 remaining and get no phrase. An empty list returns "".
     */
    public static String summarizeTitles(Context ctx, List<WikiData> items) {
        StringBuilder sb = new StringBuilder();
        int counter = 0;
        for (; counter < 5; counter++) {
            if (items.size() == counter) {
                break;
            }
            sb.append(items.get(counter).title).append(". ");
        }


        if ((items.size() - counter) > 0) {
            sb.append(ctx.getString(R.string.speech_wiki_more));
        }

        return sb.toString();
    }
}
