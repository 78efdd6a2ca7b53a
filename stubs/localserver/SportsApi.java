/*
 * Every lookup rescans the rows of data/sports.txt whose first cell is the kind (game, team,
 * player, tournament) and matches on the second cell, the id. Players point to their team by cell
 * 3, and games to their tournament and teams by cells 3 to 5. Game dates are relative: cell 6 is a
 * day offset from today and cell 7 a time of day, turned into epoch milliseconds in the system
 * time zone, so the dates served move forward with the current day.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the app server's sports data, from data/sports.txt:
 * <ul>
 * <li>/api/sport/games?[team1=ID|ID...][&amp;team2=ID|ID...][&amp;t=TOURNAMENT|...][&amp;sport=SPORT]
 * [&amp;start=MS][&amp;end=MS]&amp;desc=1|0: the games between start and end (either may be left out)
 * that a team1 team plays in, against a team2 team, in one of the tournaments, of the sport;
 * grouped by team1 team when team1 is given, else by sport: [{"team"?, "sport", "games": [game]}],
 * latest first with desc=1.</li>
 * <li>/api/sport/game/ID: that game, {"id", "sport", "tournament", "team1", "team2", "date" (epoch
 * ms), "score"? ([home, away]), "url"}.</li>
 * <li>/api/entity/team?id=ID|ID...: the teams, {"id", "name", "city", "sport", "type", "players":
 * [player]}.</li>
 * <li>/api/entity/player?id=ID|ID...: the players, {"id", "name", "citizenship", "sport",
 * "height", "weight", "character", "birthDate"? (epoch ms), "teams": [{"number", "team"}]}.</li>
 * </ul>
 * An unknown game is 404; unknown team and player ids are left out.
 */
public class SportsApi {
    static void register() {
        LocalServer.handle("/api/sport/games", SportsApi::games);
        LocalServer.handle("/api/sport/game/", SportsApi::game);
        LocalServer.handle("/api/entity/team", SportsApi::teams);
        LocalServer.handle("/api/entity/player", SportsApi::players);
    }

    private static List<String[]> rows(String kind) {
        List<String[]> rows = new ArrayList<>();
        for (String[] row : ApiData.table("sports.txt")) {
            if (row[0].equals(kind)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static String[] row(String kind, String id) {
        for (String[] row : rows(kind)) {
            if (row[1].equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static Map<String, Object> team(String id, boolean withPlayers) {
        String[] row = row("team", id);
        Map<String, Object> team = new LinkedHashMap<>();
        team.put("id", row[1]);
        team.put("name", row[2]);
        team.put("city", row[3]);
        team.put("sport", row[4]);
        team.put("type", row[5]);
        if (withPlayers) {
            List<Object> players = new ArrayList<>();
            for (String[] player : rows("player")) {
                if (player[3].equals(id)) {
                    players.add(player(player, false));
                }
            }
            team.put("players", players);
        }
        return team;
    }

    private static Map<String, Object> player(String[] row, boolean withTeam) {
        Map<String, Object> player = new LinkedHashMap<>();
        player.put("id", row[1]);
        player.put("name", row[2]);
        player.put("citizenship", row[6]);
        player.put("sport", row("team", row[3])[4]);
        player.put("height", Integer.parseInt(row[7]));
        player.put("weight", Integer.parseInt(row[8]));
        player.put("character", row[5]);
        if (!row[9].isEmpty()) {
            player.put("birthDate", LocalDate.parse(row[9]).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        Map<String, Object> membership = new LinkedHashMap<>();
        membership.put("number", row[4]);
        membership.put("team", withTeam ? team(row[3], false) : null);
        player.put("teams", List.of(membership));
        return player;
    }

    private static long date(String[] game) {
        return LocalDate.now().plusDays(Integer.parseInt(game[6])).atTime(LocalTime.parse(game[7]))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static Map<String, Object> game(String[] row) {
        Map<String, Object> game = new LinkedHashMap<>();
        game.put("id", row[1]);
        game.put("sport", row[2]);
        game.put("tournament", row("tournament", row[3])[2]);
        game.put("team1", team(row[4], false));
        game.put("team2", team(row[5], false));
        game.put("date", date(row));
        if (!row[8].isEmpty()) {
            game.put("score", List.of(Integer.parseInt(row[8]), Integer.parseInt(row[9])));
        }
        game.put("url", ApiData.HOST + "/sport/" + row[1]);
        return game;
    }

    private static List<String> ids(Map<String, String> query, String key) {
        return query.containsKey(key) ? Arrays.asList(query.get(key).split("\\|")) : null;
    }

    /** Whether the one side is among team1 (any side is, without team1) and the other among team2. */
    private static boolean against(String one, String other, List<String> team1, List<String> team2) {
        return (team1 == null || team1.contains(one)) && team2.contains(other);
    }

    @SuppressWarnings("unchecked")
    private static void games(HttpExchange exchange) throws IOException {
        Map<String, String> query = ApiData.query(exchange);
        List<String> team1 = ids(query, "team1");
        List<String> team2 = ids(query, "team2");
        List<String> tournaments = ids(query, "t");
        String sport = query.get("sport");
        long start = Long.parseLong(query.getOrDefault("start", String.valueOf(Long.MIN_VALUE)));
        long end = Long.parseLong(query.getOrDefault("end", String.valueOf(Long.MAX_VALUE)));
        List<String[]> found = new ArrayList<>(rows("game"));
        found.removeIf(game -> date(game) < start || date(game) > end
                || sport != null && !sport.equals(game[2])
                || tournaments != null && !tournaments.contains(game[3])
                || team1 != null && !team1.contains(game[4]) && !team1.contains(game[5])
                || team2 != null && !against(game[4], game[5], team1, team2) && !against(game[5], game[4], team1, team2));
        Comparator<String[]> byDate = Comparator.comparingLong(SportsApi::date);
        found.sort("1".equals(query.get("desc")) ? byDate.reversed() : byDate);

        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        for (String[] game : found) {
            for (String key : team1 != null ? List.of(game[4], game[5]) : List.of(game[2])) {
                if (team1 != null && !team1.contains(key)) {
                    continue;
                }
                Map<String, Object> group = groups.get(key);
                if (group == null) {
                    group = new LinkedHashMap<>();
                    if (team1 != null) {
                        group.put("team", team(key, false));
                    }
                    group.put("sport", game[2]);
                    group.put("games", new ArrayList<Object>());
                    groups.put(key, group);
                }
                ((List<Object>) group.get("games")).add(game(game));
            }
        }
        ApiData.json(exchange, new ArrayList<>(groups.values()));
    }

    private static void game(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] row = row("game", path.substring(path.lastIndexOf('/') + 1));
        if (row == null) {
            ApiData.text(exchange, 404, "No such game");
        } else {
            ApiData.json(exchange, game(row));
        }
    }

    private static void teams(HttpExchange exchange) throws IOException {
        List<Object> teams = new ArrayList<>();
        for (String id : ApiData.query(exchange).getOrDefault("id", "").split("\\|")) {
            if (row("team", id) != null) {
                teams.add(team(id, true));
            }
        }
        ApiData.json(exchange, teams);
    }

    private static void players(HttpExchange exchange) throws IOException {
        List<Object> players = new ArrayList<>();
        for (String id : ApiData.query(exchange).getOrDefault("id", "").split("\\|")) {
            String[] row = row("player", id);
            if (row != null) {
                players.add(player(row, true));
            }
        }
        ApiData.json(exchange, players);
    }
}
