/*
 * Pairs a remote id with a display name and compares models by id alone. getIds turns a collection
 * of models into a list of ids, with null standing for no filter.
 */
package mobi.dorvaza.client.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An entity known by the id the remote API uses (a currency or language code, a tournament, a
 * player, a team) and the name shown to the user. Two models with the same id are equal.
 */
public class RemoteModel {
    public final String id;
    public final String name;

    public RemoteModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getTitle() {
        return name;
    }

    /**
     * The token value that resolves back to this model.
     */
    public String getValue() {
        return id;
    }

    /**
     * The ids in the order given. A null collection (no filter) gives null.
     */
    public static List<String> getIds(Collection<? extends RemoteModel> models) {
        if (models == null) {
            return null;
        }
        final List<String> ids = new ArrayList<String>(models.size());
        for (RemoteModel model : models) {
            ids.add(model.id);
        }
        return ids;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteModel && id.equals(((RemoteModel) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
