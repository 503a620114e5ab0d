/*
 * Each request is routed by its first path segment: oauth goes to the token handler, and any other
 * path must carry an unexpired token before the API's route runs under the instance lock, which it
 * shares with put. A RuntimeException raised while handling becomes a 400 with no body.
 */
package fr.zenbefen.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the two servers that ApplicationModule names: the zones and audio beacons API
 * (RestApi, http://api-one.example:3080/) and the MyMovEO API (MyMovEOApi,
 * http://api-two.example:9081/). Both listen on 127.0.0.1 at the ports of those URLs; the run maps
 * the host names to this machine (jdk.net.hosts.file in the surefire argLine).
 * Written from the callers (zones/net/RestApi, MyMovEOApi, zones/repository): POST oauth/token hands
 * out client_credentials tokens, every other call needs "Authorization: Bearer token" (else 401);
 * creates and updates answer 200 with the stored body; a beacon or zone unknown by id answers 204;
 * lists keep the items whose update date (dtmaj, dtMaj for MyMovEO) is after ?time=. The server
 * stamps that date on each write and keeps what it is sent; a restart (stop then start) forgets
 * the tokens, not the data.
 */
public final class ApiServers {

    private static final long TOKEN_SECONDS = 3600;

    /** RestApi audio beacons by server id, zones by id, MyMovEO beacons by idble: JSON as sent. */
    public final Map<Long, JsonObject> beacons = new TreeMap<>();
    public final Map<Long, JsonObject> zones = new TreeMap<>();
    public final Map<Long, JsonObject> mymoveo = new TreeMap<>();
    /** Number of tokens handed out. */
    public int tokensGiven;

    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private HttpServer rest;
    private HttpServer myMovEO;
    private long lastStamp;

    public ApiServers start() throws IOException {
        tokens.clear();
        rest = listen(3080, this::rest);
        myMovEO = listen(9081, this::myMovEO);
        return this;
    }

    public void stop() {
        rest.stop(0);
        myMovEO.stop(0);
    }

    /** Stores an item as a write from another phone would (stamped now); api is "beacons", "zones" or "mymoveo". */
    public synchronized JsonObject put(String api, String json) {
        JsonObject item = new JsonParser().parse(json).getAsJsonObject();
        if (api.equals("mymoveo")) {
            return keep(mymoveo, item.get("idble").getAsLong(), item, "dtMaj");
        }
        Map<Long, JsonObject> store = api.equals("zones") ? zones : beacons;
        long id = item.has("id") && item.get("id").getAsLong() > 0 ? item.get("id").getAsLong() : nextId(store);
        item.addProperty("id", id);
        return keep(store, id, item, "dtmaj");
    }

    private HttpServer listen(int port, Route route) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
                Object answer;
                if (path[0].equals("oauth")) {
                    answer = token(exchange);
                } else if (!authorized(exchange)) {
                    answer = 401;
                } else {
                    synchronized (this) {
                        answer = route.answer(exchange.getRequestMethod(), path, exchange);
                    }
                }
                send(exchange, answer);
            } catch (RuntimeException e) {
                send(exchange, 400);
            }
        });
        server.start();
        return server;
    }

    private interface Route {
        /** Returns the JSON answer (status 200) or an Integer status without a body. */
        Object answer(String method, String[] path, HttpExchange exchange) throws IOException;
    }

    private Object rest(String method, String[] path, HttpExchange exchange) throws IOException {
        StringBuilder key = new StringBuilder(method + " " + path[0]);
        for (int i = 1; i < path.length; i++) {
            key.append('/').append(path[i].matches("idble|mac|beacons") ? path[i] : "*");
        }
        switch (key.toString()) {
            case "GET beacons":
                return since(beacons, query(exchange, "time"), "dtmaj");
            case "GET beacons/idble/*":
                return first(beacons, "idble", path[2]);
            case "GET beacons/mac/*":
                return first(beacons, "mac", path[2]);
            case "POST beacons":
                return put("beacons", read(exchange).toString());
            case "PUT beacons/*":
                return replace(beacons, Long.parseLong(path[1]), read(exchange));
            case "GET zones":
                return since(zones, query(exchange, "time"), "dtmaj");
            case "GET zones/*":
                return zones.containsKey(Long.parseLong(path[1])) ? zones.get(Long.parseLong(path[1])) : 204;
            case "GET zones/mac/*":
                for (JsonObject zone : zones.values()) {
                    for (JsonElement beacon : zone.getAsJsonArray("audioBeacons")) {
                        if (beacon.getAsJsonObject().get("mac").getAsString().equalsIgnoreCase(path[2])) {
                            return zone;
                        }
                    }
                }
                return 204;
            case "GET zones/*/beacons":
                return zones.containsKey(Long.parseLong(path[1])) ? zones.get(Long.parseLong(path[1])).get("audioBeacons") : new JsonArray();
            case "POST zones":
                return put("zones", read(exchange).toString());
            case "PUT zones/*":
                return replace(zones, Long.parseLong(path[1]), read(exchange));
            case "DELETE zones/*":
                return zones.remove(Long.parseLong(path[1])) != null ? 200 : 404;
            default:
                return 404;
        }
    }

    private Object myMovEO(String method, String[] path, HttpExchange exchange) throws IOException {
        if (!path[0].equals("beacons") || path.length > 1) {
            return 404;
        }
        if (method.equals("GET")) {
            return since(mymoveo, query(exchange, "time"), "dtMaj");
        }
        JsonArray sent = read(exchange).getAsJsonArray();
        for (JsonElement beacon : sent) {
            put("mymoveo", beacon.toString());
        }
        return new com.google.gson.JsonPrimitive(sent.size());
    }

    private Object token(HttpExchange exchange) throws IOException {
        String form = new String(readAll(exchange), StandardCharsets.UTF_8);
        if (!URLDecoder.decode(form, "UTF-8").contains("grant_type=client_credentials")) {
            return 400;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        tokensGiven++;
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", TOKEN_SECONDS);
        answer.addProperty("scope", "beacons");
        return answer;
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Long until = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        return until != null && until > System.currentTimeMillis();
    }

    private JsonObject keep(Map<Long, JsonObject> store, long key, JsonObject item, String dateField) {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        item.addProperty(dateField, lastStamp);
        store.put(key, item);
        return item;
    }

    private Object replace(Map<Long, JsonObject> store, long id, JsonElement item) {
        if (!store.containsKey(id)) {
            return 404;
        }
        item.getAsJsonObject().addProperty("id", id);
        return keep(store, id, item.getAsJsonObject(), "dtmaj");
    }

    private static long nextId(Map<Long, JsonObject> store) {
        return store.isEmpty() ? 1 : ((TreeMap<Long, JsonObject>) store).lastKey() + 1;
    }

    private static JsonArray since(Map<Long, JsonObject> store, String time, String dateField) {
        long after = time == null ? Long.MIN_VALUE : Long.parseLong(time);
        JsonArray list = new JsonArray();
        for (JsonObject item : store.values()) {
            if (item.get(dateField).getAsLong() > after) {
                list.add(item);
            }
        }
        return list;
    }

    private static Object first(Map<Long, JsonObject> store, String field, String value) {
        for (JsonObject item : store.values()) {
            if (item.has(field) && item.get(field).getAsString().equalsIgnoreCase(value)) {
                return item;
            }
        }
        return 204;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static JsonElement read(HttpExchange exchange) throws IOException {
        return new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, Object answer) throws IOException {
        if (answer instanceof Integer) {
            exchange.sendResponseHeaders((Integer) answer, -1);
        } else {
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
