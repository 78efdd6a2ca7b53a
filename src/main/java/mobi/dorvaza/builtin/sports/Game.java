/*
 * A game record parsed from the sports API's JSON.
 */
package mobi.dorvaza.builtin.sports;

import android.util.Pair;

import java.util.Calendar;

import mobi.dorvaza.client.model.Date;
import mobi.dorvaza.client.model.DateTime;
import mobi.dorvaza.client.model.Time;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One game between two teams. A game not yet played has no score.
 */
public class Game {
    public final String id;
    public final String sport;
    public final String tournament;
    public final Team team1;
    public final Team team2;
    /**
     * Null until the game is played; first is team1's score, second team2's.
     */
    public final Pair<Integer, Integer> score;
    public final DateTime dateTime;
    private final String url;

    public Game(String id, String sport, String tournament, Team team1, Team team2, Pair<Integer, Integer> score, DateTime dateTime, String url) {
        this.id = id;
        this.sport = sport;
        this.tournament = tournament;
        this.team1 = team1;
        this.team2 = team2;
        this.score = score;
        this.dateTime = dateTime;
        this.url = url;
    }

    /**
     * The game's page.
     */
    public String getUrl() {
        return url;
    }

    /**
     * {"id", "sport", "tournament", "team1": team, "team2": team, "date": epoch ms, "score":
     * [team1's, team2's] (left out before the game), "url"}.
     */
    public static Game fromJson(JSONObject json) throws JSONException {
        // optJSONArray gives null when "score" is absent, which becomes a null score below.
        JSONArray score = json.optJSONArray("score");
        // The epoch ms are split into date and time in the device's default time zone, so the same
        // game shows different local times in different zones.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(json.getLong("date"));
        // Missing tournament or url become "" through optString, not null. A score of [2,1]
        // becomes Pair(2,1). A missing id, sport, team or date throws.
        return new Game(json.getString("id"), json.getString("sport"), json.optString("tournament"),
                Team.fromJson(json.getJSONObject("team1")), Team.fromJson(json.getJSONObject("team2")),
                score != null ? new Pair<Integer, Integer>(score.getInt(0), score.getInt(1)) : null,
                new DateTime(new Date(start), new Time(start)), json.optString("url"));
    }
}
