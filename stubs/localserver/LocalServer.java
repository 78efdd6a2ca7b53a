package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stands in for the remote servers the app and its bundled SDKs talk to: one HTTP server on
 * http://localhost:18080 (the JDK's com.sun.net.httpserver), which the app's URL settings point at.
 * start() registers every handler: each area keeps its endpoints in its own class in this package,
 * registered with handle() from one line in start().
 */
public class LocalServer {
    public static final int PORT = 18080;
    private static HttpServer server;

    /** Listens on localhost:18080 with every handler; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot listen on localhost:" + PORT, e);
        }
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "LocalServer");
            thread.setDaemon(true);
            return thread;
        }));
        ReportCollector.register();
        LicenseServer.register();
        SearchApi.register();
        WikiApi.register();
        NewsApi.register();
        TranslateApi.register();
        CurrencyApi.register();
        CitiesApi.register();
        SportsApi.register();
        PlacesApi.register();
        server.start();
        System.out.println("LocalServer: listening on http://localhost:" + PORT + "/");
    }

    /** Serves requests for path and everything below it. */
    public static synchronized void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The fields of a form body or query string, in order. */
    public static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
