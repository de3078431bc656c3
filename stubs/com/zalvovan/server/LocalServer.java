/*
 * Stand-in for the maker's servers, run on 127.0.0.1 at a free port by the start and the tests.
 * The log server is a working replacement: it accepts the posted log lists and keeps each record
 * for reading. The gateway and the auth server are plain stand-ins of a sign-in service, and the
 * billing server (BillingServer) a plain stand-in of a billing service: the gateway's address
 * table points at this server, a device key signs in as one player with a game
 * token, and channel accounts are linked to players and looked up through those links. The app
 * reaches this server only through the dynamic configuration that writeDynamicConfiguration puts
 * in the app's files directory.
 */
package com.zalvovan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LocalServer {

    /** The key under which a channel's account ID stands in a profile, by channel code. */
    private static final Map<String, String> CHANNEL_ID_KEYS = Collections.singletonMap("1", "facebookKey");

    private final HttpServer server;
    private final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Map<String, String> playersByDevice = new HashMap<>();
    private final Map<String, String> gameTokens = new HashMap<>();
    private final Map<String, String> playersByChannelAccount = new HashMap<>();

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        handle("/log", (exchange, body) -> {
            JSONArray list = body.getJSONArray("logs");
            for (int i = 0; i < list.length(); i++) {
                logs.add(list.getJSONObject(i));
            }
            return new JSONObject().put("resultCode", 200);
        });
        handle("/gateway", (exchange, body) -> new JSONObject().put("errorCode", 0)
                .put("urls", new JSONObject().put("authUrl", getUrl()).put("billingUrl", getUrl() + "/billing")));
        handle("/mobileauth/v2/players", this::players);
        handle("/mobileauth/v2/channels", this::profiles);
        new BillingServer(this);
        server.start();
    }

    interface Handler {
        JSONObject answer(HttpExchange exchange, JSONObject body) throws JSONException;
    }

    void createContext(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    void handle(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                String body = read(exchange);
                JSONObject answer;
                synchronized (this) {
                    answer = handler.answer(exchange, new JSONObject(body.isEmpty() ? "{}" : body));
                }
                reply(exchange, answer.has("status") ? (int) answer.remove("status") : 200, answer);
            } catch (JSONException e) {
                reply(exchange, 400, new JSONObject());
            }
        });
    }

    /** POST /mobileauth/v2/players signs a device in; .../players/{id}/channels/{code} links an account. */
    private JSONObject players(HttpExchange exchange, JSONObject body) throws JSONException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length == 4) {
            String deviceKey = body.getString("deviceKey");
            String playerId = playersByDevice.computeIfAbsent(deviceKey, key -> "P" + (playersByDevice.size() + 1));
            String gameToken = UUID.randomUUID().toString();
            gameTokens.put(playerId, gameToken);
            return new JSONObject().put("errorCode", 0).put("playerId", playerId).put("gameToken", gameToken);
        }
        String playerId = path[4];
        String account = path[6] + "/" + body.optString("channelId");
        if (!playerId.equals(playersByDevice.get(body.optString("deviceKey")))) {
            return new JSONObject().put("status", 401).put("errorCode", 401).put("errorMessage", "unknown player");
        }
        if (body.isNull("channelAccessToken") || body.getString("channelAccessToken").isEmpty()) {
            return new JSONObject().put("errorCode", 4).put("errorMessage", "no channel token");
        }
        String linked = playersByChannelAccount.get(account);
        if (linked != null && !linked.equals(playerId)) {
            return new JSONObject().put("errorCode", 5).put("errorMessage", "already linked to " + linked);
        }
        playersByChannelAccount.put(account, playerId);
        return new JSONObject().put("errorCode", 0);
    }

    /** Whether the request carries the game token of the player it names. */
    boolean isSignedIn(HttpExchange exchange, JSONObject body) {
        String token = exchange.getRequestHeaders().getFirst("GameToken");
        return token != null && token.equals(gameTokens.get(body.optString("playerId")));
    }

    /** POST /mobileauth/v2/channels/{code}/profiles: the players that the channel accounts are linked to. */
    private JSONObject profiles(HttpExchange exchange, JSONObject body) throws JSONException {
        String channelCode = exchange.getRequestURI().getPath().split("/")[4];
        if (!isSignedIn(exchange, body)) {
            return new JSONObject().put("resultCode", 401);
        }
        JSONArray players = new JSONArray();
        JSONArray channelIds = body.getJSONArray("channelIds");
        for (int i = 0; i < channelIds.length(); i++) {
            String playerId = playersByChannelAccount.get(channelCode + "/" + channelIds.getString(i));
            if (playerId != null) {
                players.put(new JSONObject().put("playerId", playerId).put(CHANNEL_ID_KEYS.get(channelCode), channelIds.getString(i)));
            }
        }
        return new JSONObject().put("resultCode", 200).put("resultData", new JSONObject().put("players", players));
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The log records received so far, in order. */
    public List<JSONObject> getLogs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    public void writeDynamicConfiguration(File filesDir, String zone) throws IOException, JSONException {
        JSONObject configuration = new JSONObject()
                .put("zone", zone)
                .put("useLog", "true")
                .put("logUrl", getUrl() + "/log")
                .put("gatewayUrl", getUrl() + "/");
        Files.write(new File(filesDir, "nmconfiguration.json").toPath(), configuration.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
