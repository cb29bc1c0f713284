/*
 * Stand-in for the shop backend (the HTTP server behind BaseApiService and the other Retrofit services), which
 * can't be had here: a small HTTP server on 127.0.0.1 with only the endpoints the app calls.
 * The licence call (device activation) refuses every time, in the form the app reads as "not activated":
 * HTTP 401 with {"code":1,"data":"bad_credentials"}. Nothing here passes that check.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BackendStandIn {
    /** Path of BaseApiService.checkDeviceActiveStatus. */
    public static final String ACTIVATION_PATH = "/admin/rest/app/device/checkDeviceActiveStatus";

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> published = new ConcurrentHashMap<>();

    public BackendStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public BackendStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL the app's backend setting points at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Puts a file on the backend's file host (an app update manifest or package), served by GET [path]. */
    public void publish(String path, byte[] body) {
        published.put(path, body.clone());
    }

    /** "METHOD path?query" of every request received, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        exchange.getRequestBody().readAllBytes();
        if (path.equals(ACTIVATION_PATH)) {
            respond(exchange, 401, "{\"code\":1,\"ok\":false,\"data\":\"bad_credentials\",\"msg\":\"device not activated\"}");
        } else if (exchange.getRequestMethod().equals("GET") && published.containsKey(path)) {
            byte[] body = published.get(path);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            respond(exchange, 404, "{\"code\":1,\"ok\":false,\"data\":null,\"msg\":\"not found\"}");
        }
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        BackendStandIn backend = new BackendStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("backend stand-in on " + backend.baseUrl());
    }
}
