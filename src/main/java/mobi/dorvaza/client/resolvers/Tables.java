/*
 * Reads a named table from the class path into rows of fields, and normalizes text the way the
 * resolvers key their maps.
 */
package mobi.dorvaza.client.resolvers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The resolvers' word lists, plain text files beside these classes on the class path: one entry a
 * line, fields separated by '|'; blank lines and lines starting with '#' are skipped.
 */
final class Tables {
    private Tables() {
    }

    static List<String[]> read(String name) {
        final List<String[]> rows = new ArrayList<String[]>();
        try {
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(Tables.class.getResourceAsStream(name), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        // Spaces around each '|' are dropped, so "a | b|c" gives ["a", "b", "c"].
                        rows.add(line.split("\\s*\\|\\s*"));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // A read failure becomes an unchecked exception, which surfaces from the resolver's
            // getInstance.
            throw new IllegalStateException("Can't read " + name, e);
        }
        return rows;
    }

    /**
     * Lower case with single spaces, the form table keys are stored in.
     */
    static String normalize(String text) {
        return text.trim().toLowerCase(Locale.ENGLISH).replaceAll("\\s+", " ");
    }
}
