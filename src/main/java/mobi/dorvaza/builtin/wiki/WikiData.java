/*
 * Holds one encyclopedia article, built from the server's JSON by fromJson and carried between
 * components as a Parcel, and cuts its paragraphs into a summary of bounded length. writeToParcel
 * and CREATOR must write and read the five fields in the same order.
 */
package mobi.dorvaza.builtin.wiki;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One encyclopedia article as the server sends it: title, a snippet for list rows, the article's
 * url, an image url (may be empty) and the text in paragraphs.
 */
public class WikiData implements Parcelable {

    public String title;
    public String snippet;
    public String url;
    public String imageUrl;
    /**
     * Starts as an empty list so fromJson and the parcel reader can append to it directly.
     */
    public List<String> paragraphs = new ArrayList<String>();

    /**
     * The paragraphs from fromParagraph (here the first) joined by line breaks, cut at a word
     * boundary to at most maxChars plus "...".
     */
    public String getSummary(int maxChars) {
        return getSummary(maxChars, 0);
    }

    public String getSummary(int maxChars, int fromParagraph) {
        StringBuilder text = new StringBuilder();
        // A fromParagraph at or past the end leaves the text empty, and it is returned as is.
        for (int i = fromParagraph; i < paragraphs.size(); i++) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(paragraphs.get(i));
        }
        if (text.length() <= maxChars) {
            return text.toString();
        }
        // Finds the last space at or before index maxChars. For example, "hello world again" with
        // maxChars 8 finds the space at 5 and returns "hello...". With no space past index 0 it
        // cuts at maxChars mid-word, and the result is up to three characters longer than
        // maxChars.
        int end = text.lastIndexOf(" ", maxChars);
        return text.substring(0, end > 0 ? end : maxChars) + "...";
    }

    public static WikiData fromJson(JSONObject json) throws JSONException {
        WikiData data = new WikiData();
        data.title = json.getString("title");
        // snippet and imageUrl are optional and don't throw when missing; a missing title, url or
        // paragraphs throws JSONException.
        data.snippet = json.optString("snippet");
        data.url = json.getString("url");
        data.imageUrl = json.optString("imageUrl");
        JSONArray paragraphs = json.getJSONArray("paragraphs");
        for (int i = 0; i < paragraphs.length(); i++) {
            data.paragraphs.add(paragraphs.getString(i));
        }
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(snippet);
        dest.writeString(url);
        dest.writeString(imageUrl);
        dest.writeStringList(paragraphs);
    }

    public static final Creator<WikiData> CREATOR = new Creator<WikiData>() {
        @Override
        public WikiData createFromParcel(Parcel source) {
            WikiData data = new WikiData();
            data.title = source.readString();
            data.snippet = source.readString();
            data.url = source.readString();
            data.imageUrl = source.readString();
            // Fills the list the new object already holds.
            source.readStringList(data.paragraphs);
            return data;
        }

        @Override
        public WikiData[] newArray(int size) {
            return new WikiData[size];
        }
    };
}
