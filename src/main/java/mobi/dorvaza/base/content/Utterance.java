/*
 * Pairs an arbitrary value with its display text as a Parcelable. The value and then the text are
 * written in writeToParcel and read back in the same order by the Parcel constructor.
 */
package mobi.dorvaza.base.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class Utterance implements Parcelable {
    private final Object value;
    private final CharSequence text;

    /*package*/ Utterance(Parcel source) {
        value = source.readValue(getClass().getClassLoader());
        text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
    }

    public Utterance(Object value, CharSequence text) {
        this.value = value;
        // The public constructor passes text through ContentBuilder.prepareText, while the Parcel
        // constructor restores it as written.
        this.text = ContentBuilder.prepareText(text);
    }

    public <T> T getValue() {
        // This is an unchecked cast, so a mismatched type only fails with ClassCastException where
        // the caller assigns the result.
        return (T)value;
    }

    public CharSequence getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(value);
        TextUtils.writeToParcel(text, dest, flags);
    }

    public static final Parcelable.Creator<Utterance> CREATOR = new UtteranceCreator();

}
