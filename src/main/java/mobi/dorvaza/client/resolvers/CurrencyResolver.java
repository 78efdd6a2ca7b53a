/*
 * On first use, builds two lookups from currencies.txt and languages.txt: id to display name, and
 * normalized name or alias to every id that uses it. resolve takes a tagged id as it stands, or
 * else looks the spoken words up among names and aliases, and wraps each id it finds in a
 * RemoteModel.
 */
package mobi.dorvaza.client.resolvers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.dorvaza.base.Token;
import mobi.dorvaza.client.model.RemoteModel;

/**
 * Resolves a token to the RemoteModels it may name, best first; agents use it for currencies,
 * languages, tournaments and players. A tag is the model's id: a known id (currencies.txt,
 * languages.txt) gets its table name, any other keeps the matched words as its name. Without a
 * tag the words are looked up among the tables' names. A null token or unknown words give an
 * empty list.
 */
public class CurrencyResolver implements Resolver<ArrayList<RemoteModel>> {
    private static CurrencyResolver instance;

    /**
     * Id to display name; a later row with the same id replaces the name, so languages.txt wins
     * over currencies.txt.
     */
    private final Map<String, String> names = new HashMap<String, String>();
    /**
     * Normalized name or alias to ids in table order, so a word shared by a currency and a
     * language yields both.
     */
    private final Map<String, List<String>> ids = new HashMap<String, List<String>>();

    private CurrencyResolver() {
        load("currencies.txt");
        load("languages.txt");
    }

    public static synchronized CurrencyResolver getInstance() {
        if (instance == null) {
            instance = new CurrencyResolver();
        }
        return instance;
    }

    /**
     * Rows are the id, the name, then other words for it.
     */
    private void load(String table) {
        for (String[] row : Tables.read(table)) {
            names.put(row[0], row[1]);
            // Starting at 1 indexes the display name as well as the aliases, so saying the name
            // itself finds the id.
            for (int i = 1; i < row.length; i++) {
                final String key = Tables.normalize(row[i]);
                if (!ids.containsKey(key)) {
                    ids.put(key, new ArrayList<String>());
                }
                ids.get(key).add(row[0]);
            }
        }
    }

    @Override
    public ArrayList<RemoteModel> resolve(Token token) {
        final ArrayList<RemoteModel> models = new ArrayList<RemoteModel>();
        if (token != null) {
            final String value = token.resolveValue();
            if (value != null) {
                final String name = names.get(value);
                // An id that is not in the tables still gives a model, named by the source words.
                models.add(new RemoteModel(value, name != null ? name : token.getSource()));
            } else if (ids.containsKey(Tables.normalize(token.getSource()))) {
                for (String id : ids.get(Tables.normalize(token.getSource()))) {
                    models.add(new RemoteModel(id, names.get(id)));
                }
            }
        }
        return models;
    }
}
