package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the app server's move in the word game "Cities",
 * /api/game/cities?start=LETTER&amp;exclude=ID|ID...: the first city of data/cities.txt whose name
 * begins with the letter and whose id is not excluded, as {"id", "name"}; an empty body when none
 * is left (the player wins).
 */
public class CitiesApi {
    static void register() {
        LocalServer.handle("/api/game/cities", CitiesApi::move);
    }

    private static void move(HttpExchange exchange) throws IOException {
        Map<String, String> query = ApiData.query(exchange);
        String start = query.getOrDefault("start", "").toLowerCase();
        List<String> exclude = Arrays.asList(query.getOrDefault("exclude", "").split("\\|"));
        for (String[] city : ApiData.table("cities.txt")) {
            if (!start.isEmpty() && city[1].toLowerCase().startsWith(start) && !exclude.contains(city[0])) {
                Map<String, String> move = new LinkedHashMap<>();
                move.put("id", city[0]);
                move.put("name", city[1]);
                ApiData.json(exchange, move);
                return;
            }
        }
        ApiData.text(exchange, 200, "");
    }
}
