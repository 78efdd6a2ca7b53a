/*
 * Parses a JSON array of pods into WolframPod objects, each holding a title and the subpods it
 * recognised. Every pod object needs title and subpods, and every subpod needs title and type.
 * Only text, table and img subpods read data: a string, an array of name/value objects, or an
 * image object. Any missing required key throws JSONException and aborts the whole parse.
 */
package mobi.dorvaza.builtin.wolframalpha;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WolframPod {

    public final String title;
    /**
     * Filled by parse after construction, in the JSON order of the subpods.
     */
    public final ArrayList<PodSubpod> subpods = new ArrayList<PodSubpod>();

    public WolframPod(String title) {
        this.title = title;
    }

    public static ArrayList<WolframPod> parse(JSONArray pods) throws JSONException {
        ArrayList<WolframPod> result = new ArrayList<WolframPod>(pods.length());
        for (int i = 0; i < pods.length(); i++) {
            final JSONObject podObject = pods.getJSONObject(i);
            final String podTitle = podObject.getString("title");

            WolframPod pod = new WolframPod(podTitle);
            // The pod is added before its subpods are read, so a pod whose subpods are all of
            // unknown type still appears, with an empty list.
            result.add(pod);

            JSONArray subpods = podObject.getJSONArray("subpods");
            
            for (int j = 0; j < subpods.length(); j++) {
                final JSONObject subpodObject = subpods.getJSONObject(j);
                final String title = subpodObject.getString("title");
                final String type = subpodObject.getString("type");
                PodSubpod subpod = null;
                if ("text".equals(type)) {
                    final String data = subpodObject.getString("data");
                    subpod = new PodSubpod(title, type, data);
                } else if ("table".equals(type)) {
                    final JSONArray array = subpodObject.getJSONArray("data");
                    // LinkedHashMap keeps rows in array order; a repeated name keeps its first
                    // position but takes the last value, so [a=1, b=2, a=3] becomes a=3, b=2.
                    Map<String, String> data = new LinkedHashMap<String, String>();
                    for (int k = 0; k < array.length(); k++) {
                        final JSONObject entry = array.getJSONObject(k);
                        data.put(entry.getString("name"), entry.getString("value"));
                    }
                    subpod = new PodSubpod(title, type, data);
                } else if ("img".equals(type)) {
                    final JSONObject imageObject = subpodObject.getJSONObject("data");
                    PodImage image = PodImage.parse(imageObject);
                    subpod = new PodSubpod(title, type, image);
                }

                // Types other than text, table and img leave subpod null and are dropped without
                // error.
                if (subpod != null) {
                    pod.subpods.add(subpod);
                }
            }
        }
        return result;
    }
}
