/*
 * Holds one sports player parsed from the remote API's JSON and formats the age shown for them.
 * fromJson reads the scalar fields, then walks the "teams" array to pick the shirt number and the
 * team. Equality and hash use only the id, so two players with the same id are equal whatever
 * their other fields hold.
 */
package mobi.dorvaza.builtin.sports;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

import mobi.dorvaza.client.model.Date;
import mobi.dorvaza.client.model.RemoteModel;
import mobi.dorvaza.ru.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Player extends RemoteModel {
    public final String number;
    public final String citizenship;
    public final int height;
    public final int weight;
    public final String character;
    public final String sport;
    public final Date birthDate;
    public final Team team;

    public Player(String id, String name, String number, String citizenship, int height, int weight, String character, String sport, Date birthDate, Team currentTeam) {
        super(id, name);
        this.number = number;
        this.citizenship = citizenship;
        this.height = height;
        this.weight = weight;
        this.character = character;
        this.sport = sport;
        this.birthDate = birthDate;
        this.team = currentTeam;
    }

    public int getAge() {
        // Age is the current calendar year minus the birth year, ignoring month and day: a birth
        // year 30 before the current one gives 30. Without a birth date the age is 0.
        return birthDate == null? 0 : GregorianCalendar.getInstance().get(Calendar.YEAR) - birthDate.year;
    }

    public String formatAge(Context context) {
        int age = getAge();
        // Age 0 shows "--", which also happens when the birth year equals the current year.
        // Otherwise the plural resource gets the age as both the count and the format argument.
        return age == 0? "--" : context.getResources().getQuantityString(R.plurals.age, age, age);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Player player = (Player) o;

        if (id != null ? !id.equals(player.id) : player.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public static Player fromJson(JSONObject json) throws JSONException {
        return fromJson(json, null);
    }

    /**
     * getString and getInt throw JSONException when a key is missing, so "id", "name",
     * "citizenship", "sport", "height", "weight", "character" and "teams" must all be present.
     */
    public static Player fromJson(JSONObject json, Team curTeam) throws JSONException {
        String id = json.getString("id");
        String name = json.getString("name");
        String citizenship = json.getString("citizenship");
        String sport = json.getString("sport");

        int height = json.getInt("height");
        int weight = json.getInt("weight");

        String character = json.getString("character");
        // A missing birth date stays null, so the age reads "--".
        Long birthDate = json.isNull("birthDate") ? null : json.getLong("birthDate");

        // The number is overwritten on each pass, so it ends as the number from the last entry in
        // "teams", or stays null when the array is empty.
        String number = null;
        Team team = curTeam;
        JSONArray teams = json.getJSONArray("teams");
        for (int i = 0; i < teams.length(); i++) {
            JSONObject item = teams.getJSONObject(i);
            number = item.getString("number");

            // Without a given team, the first entry with a non-null "team" supplies it. Once a
            // team is set, each later entry replaces it with new Team(team).
            if (team == null && !item.isNull("team")) {
                Team t = Team.fromJson(item.getJSONObject("team"));
                if (team == null || "CLUB".equals(t.type)) {
                    team = t;
                }
            } else if (team != null) {
                team = new Team(team);
            }
        }

        return new Player(id, name, number, citizenship, height, weight, character, sport,
                birthDate != null ? new Date(birthDate) : null, team);
    }
}
