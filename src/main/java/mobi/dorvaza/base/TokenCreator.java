/*
 * Rebuilds a Token tree from a parcel, depth first.
 */
package mobi.dorvaza.base;

import android.os.Parcel;
import android.os.Parcelable;

class TokenCreator implements Parcelable.Creator<Token> {
    /**
     * Reads what Token.writeToParcel writes: source, name, value, child count, then each child.
     */
    @Override
    public Token createFromParcel(Parcel source) {
        String text = source.readString();
        String name = source.readString();
        String value = source.readString();
        // The child count is read before the children, and 0 marks a leaf. Example: a root with
        // two leaves reads three strings and 2, then three strings and 0 for each leaf.
        Token[] children = newArray(source.readInt());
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
