package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the app server's exchange rates, /api/currency?code=FROM&base=TO: {"value": the
 * price of one FROM in TO}, from data/rates.txt. An unknown code is a 404.
 */
public class CurrencyApi {
    static void register() {
        LocalServer.handle("/api/currency", CurrencyApi::currency);
    }

    private static void currency(HttpExchange exchange) throws IOException {
        Map<String, String> query = ApiData.query(exchange);
        Map<String, Double> perDollar = new HashMap<>();
        // Rates come from a fixed file on every request, so they never move as live exchange rates
        // do.
        for (String[] row : ApiData.table("rates.txt")) {
            perDollar.put(row[0], Double.valueOf(row[1]));
        }
        Double from = perDollar.get(query.get("code"));
        Double to = perDollar.get(query.get("base"));
        if (from == null || to == null) {
            ApiData.text(exchange, 404, "UNKNOWN_CURRENCY");
            return;
        }
        ApiData.json(exchange, Collections.singletonMap("value", to / from));
    }
}
