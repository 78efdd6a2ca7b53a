/*
 * register() attaches five handlers to LocalServer routes; each one reads the request, appends
 * what it parsed to the matching public list, prints one line and replies 200. Events and action
 * requests arrive as form bodies, crash reports and usage pings as JSON read with Gson, and
 * tracking pings carry only their path. The action reply builds its tracking URLs from
 * LocalServer.PORT and the TRACK route, so the pings it triggers return to track() on this same
 * server.
 */
package localserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the collection servers of the bundled SDKs: the analytics SDK's event upload,
 * action requests and action tracking pings, and the crash reporter's crash reports and usage
 * pings. Everything received is kept here in order, for tests to read, and logged as one line on
 * stdout.
 */
public class ReportCollector {
    /** Analytics events, one map of fields each ("type" is ss, es, ai, ...), with the uploader's "app_id". */
    public static final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    /** Action requests, as their form fields (app_id, slot_id, sa, sw, ...). */
    public static final List<Map<String, String>> actionRequests = new CopyOnWriteArrayList<>();
    /** Action tracking pings, as "slotId/kind" (kind i, c, gs or gf). */
    public static final List<String> trackingPings = new CopyOnWriteArrayList<>();
    /** Crash reports, as their JSON fields. */
    public static final List<Map<String, Object>> crashes = new CopyOnWriteArrayList<>();
    /** Usage pings, as their JSON fields, with "path" holding "apiKey/clientId". */
    public static final List<Map<String, Object>> pings = new CopyOnWriteArrayList<>();

    private static final Gson gson = new Gson();
    private static final String EVENTS = "/storm/v1/event";
    private static final String ACTION = "/magneto/v1/action.xml";
    private static final String TRACK = "/magneto/v1/track/";
    private static final String CRASH = "/report/crash";
    private static final String PING = "/report/ping/";

    static void register() {
        LocalServer.handle(EVENTS, ReportCollector::event);
        LocalServer.handle(ACTION, ReportCollector::action);
        LocalServer.handle(TRACK, ReportCollector::track);
        LocalServer.handle(CRASH, ReportCollector::crash);
        LocalServer.handle(PING, ReportCollector::ping);
    }

    @SuppressWarnings("unchecked")
    private static void event(HttpExchange exchange) throws IOException {
        Map<String, String> form = LocalServer.parseForm(LocalServer.readBody(exchange));
        for (Map<String, Object> event : (List<Map<String, Object>>) gson.fromJson(form.get("events"), List.class)) {
            event.put("app_id", form.get("app_id"));
            events.add(event);
            System.out.println("LocalServer: event " + event.get("type") + " session " + event.get("sessionId"));
        }
        LocalServer.reply(exchange, 200, "text/plain", "");
    }

    /**
     * Answers an action request with an action made for it. With no callback types (sa) it is an
     * ad for the app id, with a slot that fits the screen width. Otherwise it is a page offering
     * the first callback type, whose buttons accept or reject it. Both carry tracking URLs for the
     * slot.
     */
    private static void action(HttpExchange exchange) throws IOException {
        Map<String, String> form = LocalServer.parseForm(LocalServer.readBody(exchange));
        actionRequests.add(form);
        String slot = form.get("slot_id");
        String callbackTypes = form.getOrDefault("sa", "");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (callbackTypes.isEmpty()) {
            float widthDp = Float.parseFloat(form.get("sw")) / Float.parseFloat(form.get("sd"));
            xml.append("<action type=\"ad\"><param key=\"nwid\">").append(form.get("app_id")).append("</param>")
                    .append(widthDp >= 728 ? "<slot w=\"728\" h=\"90\"/>" : "<slot w=\"320\" h=\"50\"/>");
        } else {
            String type = callbackTypes.split(",")[0];
            xml.append("<action type=\"").append(type).append("\"><![CDATA[<html><body><p>").append(type)
                    .append("</p><button onclick=\"imaction.accept('").append(type).append("');imaction.close()\">OK</button>")
                    .append("<button onclick=\"imaction.reject('").append(type).append("');imaction.close()\">No</button>")
                    .append("</body></html>]]>");
        }
        for (String kind : new String[] {"i", "c", "gs", "gf"}) {
            xml.append('<').append(kind).append(">http://localhost:").append(LocalServer.PORT).append(TRACK)
                    .append(slot).append('/').append(kind).append("</").append(kind).append('>');
        }
        xml.append("</action>\n");
        System.out.println("LocalServer: action request for slot " + slot + " from app " + form.get("app_id"));
        LocalServer.reply(exchange, 200, "text/xml", xml.toString());
    }

    private static void track(HttpExchange exchange) throws IOException {
        String ping = exchange.getRequestURI().getPath().substring(TRACK.length());
        trackingPings.add(ping);
        System.out.println("LocalServer: action tracking ping " + ping);
        LocalServer.reply(exchange, 200, "text/plain", "");
    }

    /** Takes a crash report; no fix is known here, so the reply carries no fix notification. */
    @SuppressWarnings("unchecked")
    private static void crash(HttpExchange exchange) throws IOException {
        Map<String, Object> report = gson.fromJson(LocalServer.readBody(exchange), Map.class);
        crashes.add(report);
        String stackTrace = String.valueOf(report.get("stackTrace"));
        System.out.println("LocalServer: crash in " + report.get("packageName") + ": " + stackTrace.split("\n")[0]);
        LocalServer.reply(exchange, 200, "application/json", "");
    }

    @SuppressWarnings("unchecked")
    private static void ping(HttpExchange exchange) throws IOException {
        Map<String, Object> ping = gson.fromJson(LocalServer.readBody(exchange), Map.class);
        ping.put("path", exchange.getRequestURI().getPath().substring(PING.length()));
        pings.add(ping);
        System.out.println("LocalServer: ping " + ping.get("tag") + " from " + ping.get("path"));
        LocalServer.reply(exchange, 200, "text/plain", "");
    }
}
