/*
 * Turns parsed pods into one nested RemoteViews tree. The tree has a root bubble, then one pod
 * layout per WolframPod showing its title, then one subpod layout per PodSubpod inside it. Each
 * subpod's data is cast by its type and rendered as text, as a list of name/value rows, or as a
 * downloaded image. Views are added to each layout's container in list order, so the display
 * follows the order parse produced.
 */
package mobi.dorvaza.builtin.wolframalpha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import mobi.dorvaza.ru.R;

public class PodViewBuilder {
    public static RemoteViews buildViews(Context context, ArrayList<WolframPod> items) {
        RemoteViews result = new RemoteViews(context.getPackageName(), R.layout.bubble_wolframalpha);
        for (WolframPod item: items) {
            RemoteViews podViews = new RemoteViews(context.getPackageName(), R.layout.bubble_wolframalpha_pod);
            podViews.setTextViewText(R.id.title, item.title);
            for (PodSubpod subpod: item.subpods) {
                RemoteViews subpodViews = new RemoteViews(context.getPackageName(), R.layout.bubble_wolframalpha_subpod);
                // A null or empty subpod title hides the title view instead of leaving a blank
                // line.
                if (subpod.title == null || subpod.title.length() == 0) {
                    subpodViews.setViewVisibility(R.id.title, View.GONE);
                } else {
                    subpodViews.setTextViewText(R.id.title, subpod.title);
                }
                // Stays null for an unknown type or a failed image load; the subpod is then still
                // added, with no content view.
                RemoteViews contentViews = null;
                if ("text".equals(subpod.type)) {
                    String text = (String) subpod.data;
                    contentViews = new RemoteViews(context.getPackageName(), R.layout.bubble_wolframalpha_text);
                    contentViews.setTextViewText(R.id.text, text);
                } else if ("table".equals(subpod.type)) {
                    Map<String, String> table = (Map<String, String>) subpod.data;
                    contentViews = new RemoteViews(context.getPackageName(), R.layout.bubble_vertical);
                    // Rows follow the map's iteration order; maps from WolframPod.parse are
                    // LinkedHashMaps, so rows keep the JSON array order.
                    for (String key: table.keySet()) {
                        RemoteViews rowViews = new RemoteViews(context.getPackageName(), R.layout.bubble_wolframalpha_row);
                        rowViews.setTextViewText(R.id.name, key);
                        rowViews.setTextViewText(R.id.value, table.get(key));
                        contentViews.addView(android.R.id.list, rowViews);
                    }
                } else if ("img".equals(subpod.type)) {
                    PodImage image = (PodImage) subpod.data;
                    Bitmap bitmap = null;
                    try {
                        // The image is fetched and decoded on the calling thread. The URL content
                        // is cast to an InputStream, and an IOException leaves contentViews null.
                        InputStream content = (InputStream) new URL(image.src).getContent();
                        bitmap = BitmapFactory.decodeStream(content);
                        content.close();
                        contentViews = new RemoteViews(context.getPackageName(), R.layout.bubble_wolframalpha_image);
                        contentViews.setBitmap(R.id.image, "setImageBitmap", bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                if (contentViews != null) {
                    subpodViews.addView(R.id.container, contentViews);
                }
                // Added even when contentViews is null, so each subpod of a pod gets its own
                // layout.
                podViews.addView(R.id.container, subpodViews);
            }
            result.addView(R.id.container, podViews);
        }
        return result;
    }
}
