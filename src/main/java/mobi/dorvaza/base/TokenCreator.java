package mobi.dorvaza.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads what Token.writeToParcel wrote: source, name, value, child count, then each child.
 */
class TokenCreator implements Parcelable.Creator<Token> {
    @Override
    public Token createFromParcel(Parcel source) {
        final String text = source.readString();
        final String name = source.readString();
        final String value = source.readString();
        final Token[] children = newArray(source.readInt());
        for (int i = 0; i < children.length; i++) {
            children[i] = createFromParcel(source);
        }
        return new Token(text, name, value, children);
    }

    @Override
    public Token[] newArray(int size) {
        return new Token[size];
    }
}
