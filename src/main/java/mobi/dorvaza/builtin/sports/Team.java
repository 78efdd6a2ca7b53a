/*
 * A team, its fields immutable apart from the player list.
 */
package mobi.dorvaza.builtin.sports;

import java.util.ArrayList;

import mobi.dorvaza.client.model.RemoteModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A team as the sports API knows it: a club ("CLUB") or another kind, playing one sport
 * (FOOTBALL, HOCKEY or BASKETBALL). Its players come only with the team entity
 * (/api/entity/team); elsewhere the list is empty.
 */
public class Team extends RemoteModel {
    public final String city;
    public final String sport;
    public final String type;
    /**
     * Mutable and filled after construction; starts empty.
     */
    public final ArrayList<Player> players = new ArrayList<Player>();

    public Team(String id, String name, String city, String sport, String type) {
        super(id, name);
        this.city = city;
        this.sport = sport;
        this.type = type;
    }

    /**
     * Copies the fields and the player list, but the Player objects themselves are shared with the
     * original.
     */
    public Team(Team team) {
        this(team.id, team.name, team.city, team.sport, team.type);
        players.addAll(team.players);
    }

    /**
     * {"id", "name", "city", "sport", "type", "players": [player]}; the players are optional and
     * each is read with this team as its own.
     */
    public static Team fromJson(JSONObject json) throws JSONException {
        // Missing city or type become "" through optString; missing id, name or sport throw.
        Team team = new Team(json.getString("id"), json.getString("name"), json.optString("city"),
                json.getString("sport"), json.optString("type"));
        JSONArray players = json.optJSONArray("players");
        if (players != null) {
            for (int i = 0; i < players.length(); i++) {
                // Each player is handed the very team whose list it joins, so player and team
                // point at each other.
                team.players.add(Player.fromJson(players.getJSONObject(i), team));
            }
        }
        return team;
    }
}
