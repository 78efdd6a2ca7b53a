/*
 * Persists macros in a private SharedPreferences file, one entry per macro, with the normalized
 * command as key and the normalized input as value. MacroAgent saves, looks up and deletes
 * entries. resolve replaces an utterance that matches a command with its stored input and tags the
 * origin URI, so macroNameOf can later tell which macro fired.
 */
package mobi.dorvaza.builtin.macro;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import mobi.dorvaza.base.PendingInput;

public final class MacroStore {
    private final SharedPreferences prefs;
    private final static Pattern whitespacePattern = Pattern.compile("\\s+");

    private MacroStore(Context context) {
        prefs = context.getSharedPreferences("mobi.dorvaza.builtin.macro.Macros", Context.MODE_PRIVATE);
    }

    public void save(CharSequence command, CharSequence input) {
        // A null input removes the command instead of storing null.
        if (input == null) {
            delete(command);
            return;
        }
        command = normalize(command);
        input = normalize(input);
        // commit writes synchronously before returning.
        prefs.edit().putString(command.toString(), input.toString()).commit();
    }

    /**
     * Whitespace runs become one space, then the text is lowercased and trimmed. For example, "
     * Call   Mom " and "call mom" name the same macro.
     */
    private String normalize(CharSequence text) {
        return whitespacePattern.matcher(text).replaceAll(" ").toLowerCase().trim();
    }

    public void delete(CharSequence command) {
        command = normalize(command);
        prefs.edit().remove(command.toString()).commit();
    }

    public CharSequence lookup(CharSequence command) {
        return prefs.getString(normalize(command), null);
    }

    /**
     * Returns the keys as stored, so normalized, in sorted order.
     */
    public List<? extends CharSequence> listNames() {
        Set<String> keys = prefs.getAll().keySet();
        ArrayList<String> result = new ArrayList<String>(keys.size());
        for (String key : keys) {
            result.add(key);
        }
        Collections.sort(result);
        return result;
    }

    public PendingInput resolve(PendingInput input) {
        CharSequence source = input.getCharSequence();
        CharSequence value = lookup(source);
        if (value != null) {
            // The query parameter keeps the source as spoken, not normalized. The replacement text
            // is the normalized stored input.
            Uri uri = input.getOrigin().buildUpon().appendQueryParameter("macro", source.toString()).build();
            input = new PendingInput(uri, value);
        }
        return input;
    }

    public static String macroNameOf(PendingInput input) {
        // Returns null for inputs that resolve left unchanged.
        return input.getOrigin().getQueryParameter("macro");
    }

    public static MacroStore open(Context context) {
        return new MacroStore(context);
    }
}
