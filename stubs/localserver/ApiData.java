package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/**
 * Shared by the stand-ins for the app's own server (R.string.http_prod + "/api"): its data files
 * (stubs/localserver/data, read relative to the project root, where the start command and the
 * tests run), the request's query, and the JSON, text and image replies.
 */
final class ApiData {
    static final String HOST = "http://localhost:" + LocalServer.PORT;
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private ApiData() {
    }

    /** The rows of a data file, cells split at "|"; comment lines (#) and blank lines are left out. */
    static List<String[]> table(String name) {
        List<String[]> rows = new ArrayList<>();
        for (String line : lines(name)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] cells = line.split("\\|", -1);
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = cells[i].trim();
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    static List<String> lines(String name) {
        try {
            return Files.readAllLines(Paths.get("stubs/localserver/data", name), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the data file " + name, e);
        }
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        return LocalServer.parseForm(query != null ? query : "");
    }

    static void json(HttpExchange exchange, Object value) throws IOException {
        LocalServer.reply(exchange, 200, "application/json; charset=utf-8", gson.toJson(value));
    }

    static void text(HttpExchange exchange, int status, String text) throws IOException {
        LocalServer.reply(exchange, status, "text/plain; charset=utf-8", text);
    }

    /**
     * A PNG. It goes out as application/octet-stream: the JVM that hosts the app here turns an
     * image/* body into an AWT image source for URL.getContent(), where Android gives the stream
     * the app decodes.
     */
    static void png(HttpExchange exchange, BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = exchange.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    /** The words of a text, lower case, without the punctuation around them. */
    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase().split("\\s+")) {
            word = word.replaceAll("^[\\p{Punct}]+|[\\p{Punct}]+$", "");
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** The word without a plural "s", so "physicists" finds "physicist". */
    static String stem(String word) {
        return word.length() > 3 && word.endsWith("s") ? word.substring(0, word.length() - 1) : word;
    }
}
