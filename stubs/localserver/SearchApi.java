/*
 * search() counts requests per user id in questions, then tries the sources of s in their given
 * order; each source fills meta only when it has something, and the first one that does is the
 * answer. Arithmetic goes through expression(), which turns operator words into symbols, splits
 * the text into tokens and accepts them only if the recursive-descent parser (evaluate, product
 * and power, sharing the at[0] cursor) reads all of them without throwing. pods() then parses the
 * same tokens again to get the value. The digits route draws the picture that pods() links to,
 * with each bar twice the digit's value in height.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app server's answer search, /api/search?query=TEXT&amp;id=USER&amp;v=VERSION&amp;s=SOURCE|...:
 * the first of the allowed sources, in the order given, that has an answer, as {"type", "meta"}:
 * <ul>
 * <li>robot: a chat reply from data/robot.txt, filled from the request, as meta.reply;</li>
 * <li>wolframalpha: for a query holding arithmetic (digits, + - * / ^ and their words), its value
 * worked out, with the number's facts when it is whole, as meta.pods
 * ([{"title", "subpods": [{"title", "type": text|table|img, "data"}]}]); the picture of the
 * digits is /images/digits/NUMBER.png;</li>
 * <li>wiki: the articles the wiki search finds (see WikiApi), as meta.data.</li>
 * </ul>
 * When none answers it is an empty wiki list, or type "web" when wiki is not allowed.
 */
public class SearchApi {
    private static final String DIGITS = "/images/digits/";
    private static final Map<String, Integer> questions = new ConcurrentHashMap<>();

    static void register() {
        LocalServer.handle("/api/search", SearchApi::search);
        LocalServer.handle(DIGITS, SearchApi::digits);
    }

    private static void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = ApiData.query(exchange);
        String text = query.getOrDefault("query", "");
        int asked = questions.merge(query.getOrDefault("id", ""), 1, Integer::sum);
        List<String> sources = Arrays.asList(query.getOrDefault("s", "").split("\\|"));
        Map<String, Object> meta = new LinkedHashMap<>();
        for (String source : sources) {
            if (source.equals("robot")) {
                String reply = chat(text);
                if (reply != null) {
                    meta.put("reply", reply.replace("{n}", String.valueOf(asked)).replace("{v}", query.getOrDefault("v", "")));
                }
            } else if (source.equals("wolframalpha")) {
                List<String> expression = expression(text);
                if (expression != null) {
                    meta.put("pods", pods(expression));
                }
            } else if (source.equals("wiki")) {
                List<Map<String, Object>> articles = WikiApi.search(text);
                if (!articles.isEmpty()) {
                    meta.put("data", articles);
                }
            }
            if (!meta.isEmpty()) {
                answer(exchange, source, meta);
                return;
            }
        }
        if (sources.contains("wiki")) {
            meta.put("data", Collections.emptyList());
        }
        answer(exchange, meta.isEmpty() ? "web" : "wiki", meta);
    }

    private static void answer(HttpExchange exchange, String type, Map<String, Object> meta) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("type", type);
        answer.put("meta", meta);
        ApiData.json(exchange, answer);
    }

    /** The reply of the first row whose words are all in the text, or null. */
    private static String chat(String text) {
        List<String> words = new ArrayList<>();
        for (String word : ApiData.words(text)) {
            words.add(ApiData.stem(word));
        }
        for (String[] row : ApiData.table("robot.txt")) {
            boolean all = true;
            for (String word : ApiData.words(row[0])) {
                all &= words.contains(ApiData.stem(word));
            }
            if (all) {
                return row[1];
            }
        }
        return null;
    }

    /** The text's numbers and operators, the words for them made symbols; null when they are no arithmetic. */
    static List<String> expression(String text) {
        String symbols = text.toLowerCase()
                .replaceAll("\\bdivided by\\b|\\bover\\b|÷", "/").replaceAll("\\bmultiplied by\\b|\\btimes\\b|\\bx\\b|×", "*")
                .replaceAll("\\bto the power of\\b", "^").replaceAll("\\bplus\\b", "+").replaceAll("\\bminus\\b", "-")
                .replaceAll("\\bsquared\\b", "^ 2").replaceAll("\\bcubed\\b", "^ 3");
        List<String> tokens = new ArrayList<>();
        Matcher matcher = Pattern.compile("\\d+(\\.\\d+)?|[-+*/^()]").matcher(symbols);
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        try {
            int[] at = {0};
            evaluate(tokens, at);
            return at[0] == tokens.size() ? tokens : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** sum := product (("+" | "-") product)*; the next token is tokens[at[0]]. */
    private static double evaluate(List<String> tokens, int[] at) {
        double value = product(tokens, at);
        while (at[0] < tokens.size() && (tokens.get(at[0]).equals("+") || tokens.get(at[0]).equals("-"))) {
            value += (tokens.get(at[0]++).equals("+") ? 1 : -1) * product(tokens, at);
        }
        return value;
    }

    /** product := power (("*" | "/") power)* */
    private static double product(List<String> tokens, int[] at) {
        double value = power(tokens, at);
        while (at[0] < tokens.size() && (tokens.get(at[0]).equals("*") || tokens.get(at[0]).equals("/"))) {
            value = tokens.get(at[0]++).equals("*") ? value * power(tokens, at) : value / power(tokens, at);
        }
        return value;
    }

    /** power := ("-" power | "(" sum ")" | number) ["^" power] */
    private static double power(List<String> tokens, int[] at) {
        String token = tokens.get(at[0]++);
        double value;
        if (token.equals("-")) {
            value = -power(tokens, at);
        } else if (token.equals("(")) {
            value = evaluate(tokens, at);
            if (!tokens.get(at[0]++).equals(")")) {
                throw new IllegalArgumentException(token);
            }
        } else {
            value = Double.parseDouble(token);
        }
        if (at[0] < tokens.size() && tokens.get(at[0]).equals("^")) {
            at[0]++;
            value = Math.pow(value, power(tokens, at));
        }
        return value;
    }

    private static List<Map<String, Object>> pods(List<String> expression) {
        double value = evaluate(expression, new int[] {0});
        boolean whole = value == Math.rint(value) && Math.abs(value) < 1e12;
        String result = whole ? String.valueOf((long) value) : new BigDecimal(value).round(new MathContext(8)).stripTrailingZeros().toPlainString();
        List<Map<String, Object>> pods = new ArrayList<>();
        pods.add(pod("Input", subpod("", "text", String.join(" ", expression).replace("*", "×").replace("/", "÷"))));
        pods.add(pod("Result", subpod("", "text", result)));
        long number = (long) value;
        if (whole && number > 1) {
            List<Map<String, String>> facts = new ArrayList<>();
            facts.add(row("parity", number % 2 == 0 ? "even" : "odd"));
            facts.add(row("digits", String.valueOf(String.valueOf(number).length())));
            facts.add(row("binary", Long.toBinaryString(number)));
            facts.add(row("square root", String.format(Locale.ROOT, "%.4f", Math.sqrt(number))));
            pods.add(pod("Number properties", subpod("Prime factorization", "text", factors(number)), subpod("", "table", facts)));
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("src", ApiData.HOST + DIGITS + number + ".png");
            image.put("width", 6 * result.length());
            image.put("height", 20);
            pods.add(pod("Digits", subpod("", "img", image)));
        }
        return pods;
    }

    /** As "2^3 × 3^2 × 5". */
    private static String factors(long number) {
        List<String> factors = new ArrayList<>();
        for (long prime = 2; number > 1; prime++) {
            if (prime * prime > number) {
                prime = number;
            }
            int power = 0;
            for (; number % prime == 0; number /= prime) {
                power++;
            }
            if (power > 0) {
                factors.add(power > 1 ? prime + "^" + power : String.valueOf(prime));
            }
        }
        return String.join(" × ", factors);
    }

    private static Map<String, Object> pod(String title, Map<?, ?>... subpods) {
        Map<String, Object> pod = new LinkedHashMap<>();
        pod.put("title", title);
        pod.put("subpods", Arrays.asList(subpods));
        return pod;
    }

    private static Map<String, Object> subpod(String title, String type, Object data) {
        Map<String, Object> subpod = new LinkedHashMap<>();
        subpod.put("title", title);
        subpod.put("type", type);
        subpod.put("data", data);
        return subpod;
    }

    private static Map<String, String> row(String name, String value) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("value", value);
        return row;
    }

    /** A bar for each digit of the number, as high as the digit. */
    private static void digits(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String number = path.substring(DIGITS.length(), path.length() - ".png".length());
        BufferedImage picture = new BufferedImage(6 * number.length(), 20, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < number.length(); i++) {
            int height = 2 * Character.digit(number.charAt(i), 10);
            for (int x = 6 * i + 1; x < 6 * i + 5; x++) {
                for (int y = 20 - height; y < 20; y++) {
                    picture.setRGB(x, y, 0xe67e22);
                }
            }
        }
        ApiData.png(exchange, picture);
    }
}
