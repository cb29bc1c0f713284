/*
 * Stand-in for the shop backend (the HTTP server behind BaseApiService and the other Retrofit services), which
 * can't be had here: a small HTTP server on 127.0.0.1 with only the endpoints the app calls.
 * The licence call (device activation) refuses every time, in the form the app reads as "not activated":
 * HTTP 401 with {"code":1,"data":"bad_credentials"}. Nothing here passes that check.
 *
 * Everything else it answers from one shop's data, read from a JSON file (shop-data.json beside this file):
 * its "endpoints" map names, for each request the app makes ("GET /path", "POST /path"), the entry of "data"
 * that a GET answers with and that a POST/PUT appends its body to, so what the app posts is kept and read back.
 * A path segment written {name} in the map stands for any one segment. A request no entry names gets 404.
 * While set unreachable (setReachable(false)) the port is closed, as a
 * backend that can't be reached: requests fail to connect, and the kept data waits for the next start.
 */
package standin.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BackendStandIn {
    /** Path of BaseApiService.checkDeviceActiveStatus. */
    public static final String ACTIVATION_PATH = "/admin/rest/app/device/checkDeviceActiveStatus";

    /** System property naming the shop data file; without it shop-data.json is looked up beside this file. */
    public static final String DATA_PROPERTY = "standin.backend.data";

    private static final String DATA_FILE = "stubs/standin/backend/shop-data.json";

    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> published = new ConcurrentHashMap<>();
    private final JSONObject endpoints;
    private final JSONObject data;
    private int port;
    private HttpServer server;

    /** A stand-in on [port] (0 picks a free one) serving the shop data file. */
    public BackendStandIn(int port) throws IOException {
        this(port, dataFile());
    }

    public BackendStandIn(int port, File shopData) throws IOException {
        this.port = port;
        JSONObject file = JSON.parseObject(new String(Files.readAllBytes(shopData.toPath()), StandardCharsets.UTF_8));
        endpoints = file.getJSONObject("endpoints");
        data = file.getJSONObject("data");
    }

    /** The shop data file: the DATA_PROPERTY file, else stubs/standin/backend/shop-data.json in this directory or above. */
    public static File dataFile() throws IOException {
        String named = System.getProperty(DATA_PROPERTY);
        if (named != null && !named.isEmpty()) return new File(named);
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File candidate = new File(dir, DATA_FILE);
            if (candidate.isFile()) return candidate;
        }
        throw new IOException("shop data file not found: set -D" + DATA_PROPERTY + " or run below the project root");
    }

    public synchronized BackendStandIn start() throws IOException {
        if (server != null) return this;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    /** Opens (true) or closes (false) the port; the shop data and what was posted stay. */
    public void setReachable(boolean reachable) throws IOException {
        if (reachable) start();
        else stop();
    }

    public synchronized boolean isReachable() {
        return server != null;
    }

    public synchronized int port() {
        return port;
    }

    /** The base URL the app's backend setting points at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** A copy of the shop's data (the "data" object of the data file plus what was posted). */
    public JSONObject data() {
        synchronized (data) {
            return JSON.parseObject(data.toJSONString());
        }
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
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));
        byte[] requestBody = exchange.getRequestBody().readAllBytes();
        if (path.equals(ACTIVATION_PATH)) {
            respond(exchange, 401, "{\"code\":1,\"ok\":false,\"data\":\"bad_credentials\",\"msg\":\"device not activated\"}");
            return;
        }
        if (method.equals("GET") && published.containsKey(path)) {
            byte[] body = published.get(path);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            return;
        }
        String key = endpoints.getString(method + " " + path);
        for (String name : endpoints.keySet()) {
            // a path segment written {name} in the map stands for any one segment
            if (key == null && name.contains("{")
                    && (method + " " + path).matches(name.replaceAll("\\{[^/]+}", "[^/]+"))) {
                key = endpoints.getString(name);
            }
        }
        if (key == null) {
            respond(exchange, 404, "{\"code\":1,\"ok\":false,\"data\":null,\"msg\":\"not found\"}");
            return;
        }
        Object answer;
        synchronized (data) {
            if (method.equals("GET")) {
                answer = data.get(key);
            } else {
                JSONArray kept = data.getJSONArray(key);
                if (kept == null) {
                    kept = new JSONArray();
                    data.put(key, kept);
                }
                String text = new String(requestBody, StandardCharsets.UTF_8).trim();
                kept.add(text.startsWith("{") || text.startsWith("[") ? JSON.parse(text) : text);
                answer = true;
            }
        }
        JSONObject envelope = new JSONObject(true);
        envelope.put("code", 0);
        envelope.put("ok", true);
        envelope.put("msg", "success");
        envelope.put("data", answer);
        respond(exchange, 200, envelope.toJSONString());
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
