/*
 * Parses the API's grouped game lists.
 */
package mobi.dorvaza.builtin.sports;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The games the sports API found for one team, or for one sport when no team was asked for.
 */
public class GameGroup {
    public final Team team;
    public final String sport;
    public final ArrayList<Game> games = new ArrayList<Game>();

    public GameGroup(Team team, String sport) {
        this.team = team;
        this.sport = sport;
    }

    /**
     * [{"team": team (left out for a sport's group), "sport", "games": [game]}].
     */
    public static ArrayList<GameGroup> fromJsonArray(JSONArray array) throws JSONException {
        ArrayList<GameGroup> groups = new ArrayList<GameGroup>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // isNull is true both for a missing "team" and for JSON null, and either gives a null
            // team, marking a sport's group.
            GameGroup group = new GameGroup(json.isNull("team") ? null : Team.fromJson(json.getJSONObject("team")),
                    json.getString("sport"));
            // Games keep the API's order; one bad game aborts the whole parse.
            JSONArray games = json.getJSONArray("games");
            for (int j = 0; j < games.length(); j++) {
                group.games.add(Game.fromJson(games.getJSONObject(j)));
            }
            groups.add(group);
        }
        return groups;
    }
}
