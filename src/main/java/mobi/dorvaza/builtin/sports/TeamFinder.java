/*
 * Loads a name-to-teams index from teams.txt once per instance, then looks names up
 * case-insensitively. Each lookup returns copies so callers can change what they get without
 * touching the index.
 */
package mobi.dorvaza.builtin.sports;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobi.dorvaza.base.Token;

/**
 * Finds the teams a "Team" token names, by its value or else its words, in teams.txt beside this
 * class. One name may stand for several teams (a club plays more than one sport); callers narrow
 * them by sport. A null token or an unknown name gives an empty list.
 */
public class TeamFinder {
    /**
     * Keys are lower-cased names and aliases; one Team object sits under every key of its row.
     */
    private final Map<String, ArrayList<Team>> teams = new HashMap<String, ArrayList<Team>>();

    /**
     * Rows are the id, the name, the city, the sport, the type, then other words for the team.
     */
    public TeamFinder() {
        try {
            // Read from the class's own package on the classpath, as UTF-8; blank lines and lines
            // starting with "#" are skipped.
            BufferedReader reader = new BufferedReader(new InputStreamReader(TeamFinder.class.getResourceAsStream("teams.txt"), "UTF-8"));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#")) {
                        // Columns split on "|" with the spaces around it removed. For example, "7
                        // | Lions | Springfield | FOOTBALL | CLUB | The Lions" gives id 7, one
                        // alias.
                        String[] row = line.split("\\s*\\|\\s*");
                        Team team = new Team(row[0], row[1], row[2], row[3], row[4]);
                        // The name and each alias index the same Team; an alias repeating the name
                        // adds that team twice under one key.
                        put(row[1], team);
                        for (int i = 5; i < row.length; i++) {
                            put(row[i], team);
                        }
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can't read teams.txt", e);
        }
    }

    private void put(String name, Team team) {
        // Locale.ENGLISH keeps lower-casing the same whatever the device's language.
        String key = name.toLowerCase(Locale.ENGLISH);
        if (!teams.containsKey(key)) {
            teams.put(key, new ArrayList<Team>());
        }
        teams.get(key).add(team);
    }

    public ArrayList<Team> findTeams(Token token) {
        ArrayList<Team> result = new ArrayList<Team>();
        if (token != null) {
            String value = token.resolveValue();
            // The value, trimmed and lower-cased, is looked up when it resolves; otherwise the
            // spoken words are, e.g. " The Lions " finds key "the lions".
            ArrayList<Team> found = teams.get((value != null ? value : token.getSource()).trim().toLowerCase(Locale.ENGLISH));
            if (found != null) {
                for (Team team : found) {
                    // Copies, so callers may fill players or change lists without altering the
                    // shared index.
                    result.add(new Team(team));
                }
            }
        }
        return result;
    }
}
