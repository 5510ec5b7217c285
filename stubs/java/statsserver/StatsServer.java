/* Stand-in for the app's stats/config server (stubs/): answers StatsRequest's JSON posts on
 * 127.0.0.1 from a settings file (stubs/server/settings.json) and records what the app sends, one
 * JSON object per line, in a data file. Plain Java (com.sun.net.httpserver, Gson), no Android classes.
 * Run: java statsserver.StatsServer [port=8089] [settings=stubs/server/settings.json] [data] */
package statsserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatsServer implements HttpHandler {
    public static final int RECENT_SEARCHES = 10;
    /** Objects come back as maps, arrays as lists, numbers as Long or Double. */
    public static final Gson JSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().disableHtmlEscaping().create();

    public HttpServer server;
    public File settingsFile;
    public File dataFile;
    /** Everything recorded so far, oldest first; each has "kind" and "time". */
    public final List<Map<String, Object>> records = new ArrayList<>();
    public long lastId;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File settings = new File(args.length > 1 ? args[1] : "stubs/server/settings.json");
        File data = args.length > 2 ? new File(args[2]) : new File(settings.getAbsoluteFile().getParentFile(), "data.jsonl");
        StatsServer s = start(port, settings, data);
        System.out.println("Stats server on http://127.0.0.1:" + s.getPort() + "/api, data in " + data);
    }

    /** port 0 picks a free one. Records already in dataFile are loaded. */
    public static StatsServer start(int port, File settingsFile, File dataFile) throws IOException {
        StatsServer s = new StatsServer();
        s.settingsFile = settingsFile;
        s.dataFile = dataFile;
        if (dataFile.exists()) {
            for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    Map<String, Object> record = map(JSON.fromJson(line, Object.class));
                    s.records.add(record);
                    s.lastId = Math.max(s.lastId, num(record.get("id")));
                }
            }
        }
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> reply;
        try {
            Object request = JSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Object.class);
            if (!(request instanceof Map)) {
                throw new IllegalArgumentException("not a JSON object");
            }
            reply = answer(map(request));
        } catch (IllegalArgumentException | JsonParseException e) {
            reply = error(1, "bad request: " + e.getMessage());
        } catch (Exception e) {
            reply = error(5, "server error: " + e);
        }
        byte[] out = JSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    public synchronized Map<String, Object> answer(Map<String, Object> request) throws IOException {
        Map<String, Object> settings = map(JSON.fromJson(Files.readString(settingsFile.toPath()), Object.class));
        String action = String.valueOf(request.get("action"));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("errno", 0);

        switch (action) {
            case "config": {
                long id = num(request.get("id"));
                if (id <= 0) {
                    id = ++lastId;
                    record("newId", Collections.singletonMap("id", id));
                }
                lastId = Math.max(lastId, id);
                reply.put("id", id);
                reply.put("accept", settings.getOrDefault("accept", true));
                reply.put("config", settings.getOrDefault("config", new LinkedHashMap<>()));
                if (hasPurchase(id)) {
                    reply.put("premium", true);
                }
                long version = num(request.get("version"));
                if (version < num(settings.get("latestVersion"))) {
                    reply.put("expired", true);
                    reply.put("force", version < num(settings.get("minVersion")));
                    reply.put("log", settings.getOrDefault("log", ""));
                }
                break;
            }
            case "e":
                record("event", request);
                break;
            case "recentSearch":
                reply.put("list", recentSearches());
                break;
            case "ad": {
                Object method = request.get("method");
                if ("bannerAd".equals(method)) {
                    List<Object> list = new ArrayList<>();
                    Object ads = map(settings.get("bannerAd")).get(String.valueOf(request.get("adUnitId")));
                    for (Object ad : ads instanceof List ? (List<?>) ads : List.of()) {
                        // a premium user gets no purchase offers
                        if (!(Boolean.TRUE.equals(request.get("premium"))
                                && String.valueOf(map(ad).get("link")).startsWith("purchase"))) {
                            list.add(ad);
                        }
                    }
                    reply.put("list", list);
                } else if ("log".equals(method)) {
                    record("adLog", request);
                } else {
                    return error(2, "unknown ad method: " + method);
                }
                break;
            }
            case "addBookmark":
            case "reportSite":
                if (!isWebUrl(request.get("u"))) {
                    return error(3, "malformed url: " + request.get("u"));
                }
                record(action.equals("addBookmark") ? "bookmark" : "report", request);
                break;
            default:
                return error(2, "unknown action: " + action);
        }
        return reply;
    }

    public void record(String kind, Map<String, Object> fields) throws IOException {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("kind", kind);
        record.put("time", System.currentTimeMillis());
        record.putAll(fields);
        records.add(record);
        try (FileOutputStream out = new FileOutputStream(dataFile, true)) {
            out.write((JSON.toJson(record) + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    public boolean hasPurchase(long id) {
        for (Map<String, Object> r : records) {
            if ("event".equals(r.get("kind")) && "purchase".equals(r.get("e")) && num(r.get("id")) == id) {
                return true;
            }
        }
        return false;
    }

    /** The latest distinct search queries, newest first. */
    public List<String> recentSearches() {
        Set<String> queries = new LinkedHashSet<>();
        for (int k = records.size() - 1; k >= 0 && queries.size() < RECENT_SEARCHES; k--) {
            Map<String, Object> r = records.get(k);
            Object e = r.get("e");
            if ("event".equals(r.get("kind")) && ("search".equals(e) || "vd.search".equals(e))
                    && r.get("q") instanceof String && !((String) r.get("q")).isBlank()) {
                queries.add(((String) r.get("q")).trim());
            }
        }
        return new ArrayList<>(queries);
    }

    public static boolean isWebUrl(Object u) {
        try {
            URL url = new URL(String.valueOf(u));
            return (url.getProtocol().equals("http") || url.getProtocol().equals("https"))
                    && !url.getHost().isEmpty();
        } catch (IOException e) {
            return false;
        }
    }

    public static Map<String, Object> error(int errno, String msg) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("errno", errno);
        reply.put("msg", msg);
        return reply;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    public static long num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return o == null ? 0 : Long.parseLong(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
