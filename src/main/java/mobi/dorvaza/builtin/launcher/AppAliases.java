/*
 * Fixed map, filled once at construction, from a lowercase Latin key to an array of alternative
 * forms of it, written in Cyrillic or split with spaces.
 */
package mobi.dorvaza.builtin.launcher;

import java.util.HashMap;

final class AppAliases extends HashMap<String, String[]> {
    AppAliases() {
        put("facebook", new String[] {"фейсбук", "фэйсбук", "файсбук"});
        put("foursquare", new String[] {"four square", "force cwer"});
        put("angrybirds", new String[] {"энгрибердз", "энгри бердз"});
        put("qip", new String[] {"аська", "квип", "айсикью"});
        // The alternative "аська" appears under both "qip" and "icq", so a search by alternative
        // finds two keys.
        put("icq", new String[] {"аська", "айсикью"});
        put("speaktoit", new String[] {"speak to it"});
        put("cityguide", new String[] {"ситигид", "сити гид", "ситигайд", "сити гайд"});
        put("clock", new String[] {"секундомер", "таймер"});
        put("twitter", new String[] {"twitter", "твиттер"});
    }
}
