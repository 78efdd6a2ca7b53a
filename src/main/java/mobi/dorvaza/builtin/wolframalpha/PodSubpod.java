/*
 * Subpod holder whose data is a String for text, a name-to-value Map for table, or a PodImage for
 * img.
 */
package mobi.dorvaza.builtin.wolframalpha;

public class PodSubpod {

    public final String title;
    public final String type;
    public final Object data;

    public PodSubpod(String title, String type, Object data) {
        this.title = title;
        this.type = type;
        this.data = data;
    }
}
