/*
 * Represents a parsed utterance as a tree of tokens, each with a mandatory source text, an
 * optional name and value, and a fixed array of children. The public constructors all funnel into
 * a private one that checks the source and sizes the child array through CREATOR. The search
 * methods walk the tree depth-first in pre-order, starting with the token itself. writeToParcel
 * serialises the tree recursively, writing each node's strings and then its child count before its
 * children.
 */
package mobi.dorvaza.base;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class represent parsed parts of utterance. Its logically organized into a tree.
 */
public class Token implements Parcelable {
    private final String source;
    private final String name;
    private final String value;
    /**
     * The length is fixed at construction, and the varargs constructor copies the caller's
     * elements into it.
     */
    final Token[] children;

    /**
     * Creates leaf token
     *
     * @param source an utterance source of token
     * @param name   a token name
     * @param value  a literal token value
     */
    public Token(String source, String name, String value) {
        this(source, name, value, 0);
    }

    /**
     * Creates branch node token
     *
     * @param source   an utterance source of token
     * @param name     a token name
     * @param value    a literal token value
     * @param children an array of node's children
     */
    public Token(String source, String name, String value, Token... children) {
        // A null varargs array throws NullPointerException here, while an empty one yields a token
        // with zero children, the same as the leaf constructor.
        this(source, name, value, children.length);
        System.arraycopy(children, 0, this.children, 0, children.length);
    }

    private Token(String source, String name, String value, int childrenCount) {
        // Only source is required, and name and value may be null.
        if (source == null) {
            throw new NullPointerException("Source cannot be null");
        }
        this.source = source;
        this.name = name;
        this.value = value;
        children = CREATOR.newArray(childrenCount);
    }

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public String getText() {
        return getSource();
    }

    public String resolveValue() {
        // When there is no own value, the lookup descends only through pass-thru chains. For
        // example, a token with source "5" and null value, whose single child has source "5" and
        // value "five", resolves to "five". Two children, or a child with a different source, give
        // null.
        if (this.value == null) {
            if (children.length == 1) {
                Token singleChild = children[0];

                if (singleChild.source.equals(source)) {
                    // we have pass-thru token
                    return singleChild.resolveValue();
                }
            }
            return null;
        }
        return value;
    }

    public int getIntValue() {
        // Throws NumberFormatException when value is null or not a decimal int.
        return Integer.parseInt(value);
    }

    public int getIntValueOrSource() {
        // Falls back to the source text, so a token with null value and source "42" returns 42.
        return Integer.parseInt(value != null ? value : source);
    }

    public boolean isLeaf() {
        return children.length == 0;
    }

    public Token getChild(int index) {
        return children[index];
    }

    public int getChildCount() {
        return children.length;
    }

    public List<Token> findAll(String name) {
        List<Token> result = new ArrayList<Token>();

        // Calling name.equals means a null argument throws, while a token whose own name is null
        // simply never matches.
        if (name.equals(this.name)) {
            result.add(this);
        }
        for (Token child : children) {
            result.addAll(child.findAll(name));
        }

        return result;
    }

    /**
     * Returns the first match in pre-order, which may be this token itself. findChild is identical
     * and searches the whole subtree, not just direct children.
     */
    public Token find(String name) {
        if (name.equals(this.name)) {
            return this;
        }
        Token result;

        for (Token child : children) {
            result = child.find(name);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public Token findChild(String name) {
        return find(name);
    }

    public boolean contains(String name) {
        return find(name) != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(source);
        dest.writeString(name);
        dest.writeString(value);

        // The child count is written before the children, and each subtree is written depth-first.
        // A reader must consume the fields in exactly this order.
        dest.writeInt(children.length);
        for (Token child : children) {
            child.writeToParcel(dest, flags);
        }
    }

    @Override
    public String toString() {
        return "Token = {" +
                "source='" + source + '\'' +
                ", name='" + name + '\'' +
                ", value='" + value + '\'' +
                ", tokens=" + Arrays.deepToString(children) +
                '}';
    }

    public static final Creator<Token> CREATOR = new TokenCreator();

    /**
     * A shared zero-length array.
     */
    public static final Token EMPTY[] = new Token[0];
}
