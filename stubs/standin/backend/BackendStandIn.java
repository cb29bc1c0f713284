/*
 * Stand-in for the shop backend (the HTTP server behind BaseApiService and the other Retrofit services), which
 * can't be had here: a small HTTP server on 127.0.0.1 with only the endpoints the app calls.
 * The licence call (device activation) refuses every time, in the form the app reads as "not activated":
 * HTTP 401 with {"code":1,"data":"bad_credentials"}. Nothing here passes that check.
 *
 * Everything else it answers from one shop's data, read from a JSON file (shop-data.json beside this file):
 * its "endpoints" map names, for each request the app makes ("GET /path", "POST /path"), the entry of "data"
 * that a GET answers with and that a POST/PUT appends its body to, so what the app posts is kept and read back.
 * An entry "name.records" is the records list of a page entry; a GET of a page answers the records whose fields
 * equal the query's parameters of the same name (and, with "keyword", those holding it), with total and pages.
 * "METHOD /path/{id}" answers the record of that id. With "entry#field" or "entry@field" a posted record gets the
 * next value of field (as the backend's new key) and the answer is the record (#) or that value (@).
 * With "entry!path" a posted record is kept as it is and the answer is the backend's sync verdict on it:
 * {"result":"SYNCED"} with the posted record's value at path (e.g. orderInfo.orderSn) under path's last name.
 * Any other path segment written {name} in the map stands for any one segment. A request no entry names gets 404.
 * Its "files" map holds what the backend's file host serves as it is, by path (the app update manifest).
 * A data entry "nameIssued" ({"when": {field: value}, "fields": {field: text}}) holds what the backend issues to a
 * record posted to "name" whose fields match "when": each text with {field} replaced by the record's value.
 * A data entry "nameApplied" ({"to", "records", "match", "field", "from", "values"}) applies what is posted to "name"
 * to the kept data: in each record of "to", the row of its "records" list whose "match" equals the posted one's gets
 * "field" set to values[posted "from"] (an audit posted with pass true marks that batch PASS).
 * "GET /path/{id}" mapped to "entry:field:answer" answers the field answer of the record whose field is {id}
 * ("entry:field": that record).
 * Test code (only) changes a kept record with update (e.g. a QR payment the customer paid).
 * While set unreachable (setReachable(false)) the port is closed, as a
 * backend that can't be reached: requests fail to connect, and the kept data waits for the next start.
 */
package standin.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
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
        // "files": what the backend's file host serves as it is (by path), e.g. the app update manifest
        JSONObject files = file.getJSONObject("files");
        if (files != null) files.forEach((path, body) -> publish(path, JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8)));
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
        // "GET /path/{id}": the record of that id in the entry (or in its records)
        String recordId = null;
        if (key == null && path.lastIndexOf('/') > 0) {
            key = endpoints.getString(method + " " + path.substring(0, path.lastIndexOf('/')) + "/{id}");
            if (key != null) recordId = path.substring(path.lastIndexOf('/') + 1);
        }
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
        String[] pick = key.split(":");
        key = pick[0];
        synchronized (data) {
            // "entry.records": the records list of a page entry (a GET of "entry" answers the page)
            // "entry#field" / "entry@field": a record posted there gets the next value of field, and the answer is
            // the record (#) or that value (@)
            int mark = Math.max(Math.max(key.indexOf('#'), key.indexOf('@')), key.indexOf('!'));
            String idField = mark < 0 ? null : key.substring(mark + 1);
            boolean answerRecord = mark >= 0 && key.charAt(mark) == '#';
            boolean answerVerdict = mark >= 0 && key.charAt(mark) == '!';
            if (mark >= 0) key = key.substring(0, mark);
            int dot = key.indexOf('.');
            JSONObject holder = dot < 0 ? data : data.getJSONObject(key.substring(0, dot));
            String name = dot < 0 ? key : key.substring(dot + 1);
            if (method.equals("GET")) {
                answer = dot < 0 ? data.get(key) : holder.get(name);
                if (recordId != null) answer = recordOf(answer, recordId, pick.length >= 2 ? pick[1] : "id");
                if (pick.length == 3 && answer instanceof JSONObject) answer = ((JSONObject) answer).get(pick[2]);
                if (answer instanceof JSONObject && ((JSONObject) answer).get("records") instanceof JSONArray) {
                    answer = filteredPage((JSONObject) answer, query);
                }
            } else {
                JSONArray kept = holder.getJSONArray(name);
                if (kept == null) {
                    kept = new JSONArray();
                    holder.put(name, kept);
                }
                String text = new String(requestBody, StandardCharsets.UTF_8).trim();
                Object posted = text.startsWith("{") || text.startsWith("[") ? JSON.parse(text) : text;
                answer = true;
                if (answerVerdict && posted instanceof JSONObject) {
                    JSONObject verdict = new JSONObject(true);
                    verdict.put("result", "SYNCED");
                    verdict.put(idField.substring(idField.lastIndexOf('.') + 1), JSONPath.eval(posted, "$." + idField));
                    answer = verdict;
                } else if (idField != null && posted instanceof JSONObject) {
                    long id = nextId(kept, idField);
                    ((JSONObject) posted).put(idField, id);
                    issue(data.getJSONObject(name + "Issued"), (JSONObject) posted);
                    answer = answerRecord ? posted : id;
                }
                kept.add(posted);
                apply(data.getJSONObject(name + "Applied"), posted);
            }
        }
        JSONObject envelope = new JSONObject(true);
        envelope.put("code", 0);
        envelope.put("ok", true);
        envelope.put("msg", "success");
        envelope.put("data", answer);
        respond(exchange, 200, envelope.toJSONString());
    }

    private static long nextId(JSONArray kept, String field) {
        long next = 1;
        for (Object row : kept) if (row instanceof JSONObject) next = Math.max(next, ((JSONObject) row).getLongValue(field) + 1);
        return next;
    }

    private static Object recordOf(Object entry, String id, String field) {
        Object rows = entry instanceof JSONObject ? ((JSONObject) entry).get("records") : entry;
        if (!(rows instanceof JSONArray)) return null;
        for (Object row : (JSONArray) rows) {
            if (row instanceof JSONObject && id.equals(String.valueOf(((JSONObject) row).get(field)))) return row;
        }
        return null;
    }

    private static void issue(JSONObject issued, JSONObject record) {
        if (issued == null) return;
        for (Map.Entry<String, Object> when : issued.getJSONObject("when").entrySet()) {
            if (!String.valueOf(when.getValue()).equals(String.valueOf(record.get(when.getKey())))) return;
        }
        for (Map.Entry<String, Object> field : issued.getJSONObject("fields").entrySet()) {
            String text = String.valueOf(field.getValue());
            for (String name : record.keySet()) text = text.replace("{" + name + "}", String.valueOf(record.get(name)));
            record.put(field.getKey(), text);
        }
    }

    private void apply(JSONObject applied, Object posted) {
        if (applied == null || !(posted instanceof JSONObject)) return;
        JSONObject record = (JSONObject) posted;
        String match = String.valueOf(record.get(applied.getString("match")));
        Object value = applied.getJSONObject("values").get(String.valueOf(record.get(applied.getString("from"))));
        for (Object parent : data.getJSONArray(applied.getString("to"))) {
            JSONArray rows = ((JSONObject) parent).getJSONArray(applied.getString("records"));
            for (Object row : rows == null ? new JSONArray() : rows) {
                if (match.equals(String.valueOf(((JSONObject) row).get(applied.getString("match"))))) {
                    ((JSONObject) row).put(applied.getString("field"), value);
                }
            }
        }
    }

    /** Sets field to value in the record of entry whose match field is matchValue; for test code only. */
    public void update(String entry, String match, String matchValue, String field, Object value) {
        synchronized (data) {
            Object row = recordOf(data.get(entry), matchValue, match);
            if (row instanceof JSONObject) ((JSONObject) row).put(field, value);
        }
    }

    /**
     * A page entry as the query asks for it: its records whose fields equal the query's parameters of the same
     * name, and with "keyword" those where any field holds it; total and pages counted over them.
     */
    private static JSONObject filteredPage(JSONObject page, String query) {
        JSONArray records = new JSONArray();
        for (Object row : page.getJSONArray("records")) {
            boolean keep = true;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length < 2 ? "" : java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                JSONObject record = (JSONObject) row;
                if (kv[0].equals("keyword") && !value.isEmpty()) {
                    keep &= record.values().stream().anyMatch(v -> v != null && v.toString().contains(value));
                } else if (record.containsKey(kv[0])) {
                    keep &= value.equals(String.valueOf(record.get(kv[0])));
                }
            }
            if (keep) records.add(row);
        }
        JSONObject answer = new JSONObject(true);
        answer.putAll(page);
        answer.put("records", records);
        answer.put("total", records.size());
        answer.put("pages", records.isEmpty() ? 0 : 1);
        answer.put("current", 1);
        answer.put("size", Math.max(records.size(), 1));
        return answer;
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
