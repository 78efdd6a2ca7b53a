/*
 * Immutable image reference for an img subpod: source address plus width and height. parse reads
 * all three keys from one JSON object and throws JSONException if any is missing or cannot be read
 * as the needed type.
 */
package mobi.dorvaza.builtin.wolframalpha;

import org.json.JSONException;
import org.json.JSONObject;

public class PodImage {

    public final String src;
    public final int width;
    public final int height;

    public PodImage(String src, int width, int height) {
        this.src = src;
        this.width = width;
        this.height = height;
    }

    public static PodImage parse(JSONObject data) throws JSONException {

        final String src = data.getString("src");
        final int width = data.getInt("width");
        final int height = data.getInt("height");
        return new PodImage(src, width, height);
    }
}
