/*
 * Stand-in for the maker's servers, run on 127.0.0.1 at a free port by the start and the tests.
 * The log server is a working replacement: it accepts the posted log lists and keeps each record
 * for reading. The app reaches it only through the dynamic configuration that
 * writeDynamicConfiguration puts in the app's files directory.
 */
package com.zalvovan.server;

import com.sun.net.httpserver.HttpExchange;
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
import java.util.List;

public class LocalServer {

    private final HttpServer server;
    private final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> {
            try {
                JSONArray list = new JSONObject(read(exchange)).getJSONArray("logs");
                for (int i = 0; i < list.length(); i++) {
                    logs.add(list.getJSONObject(i));
                }
                reply(exchange, 200, new JSONObject().put("resultCode", 200));
            } catch (JSONException e) {
                reply(exchange, 400, new JSONObject());
            }
        });
        server.start();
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
                .put("gatewayUrl", getUrl() + "/gateway");
        Files.write(new File(filesDir, "nmconfiguration.json").toPath(), configuration.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop(0);
    }

    static String read(HttpExchange exchange) throws IOException {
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
