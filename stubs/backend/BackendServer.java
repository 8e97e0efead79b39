// Stand-in for the event backend, which cannot be had here: a small HTTP server on 127.0.0.1 that
// answers the app's endpoints under /api/ (form-encoded POST or query string in, JSON out). Every
// answer is computed from an in-memory state, seeded from stubs/backend/seed.json, and the request.
// Add an endpoint with handle("path/after/api", params -> answer); a handler that throws
// IllegalArgumentException answers HTTP 400, any other exception HTTP 500.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {

    /** Answers one endpoint: the request's params in, a Gson-serialisable value out. */
    public interface Endpoint {
        Object answer(Map<String, String> params);
    }

    private static final String PREFIX = "/api/";

    private final Gson gson = new Gson();
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final JsonObject state;
    private HttpServer server;

    private BackendServer() throws IOException {
        byte[] seed = Files.readAllBytes(new File("stubs/backend/seed.json").toPath());
        state = JsonParser.parseString(new String(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        handle("push/register", this::pushRegister);
        handle("contactrequest/list", this::contactRequestList);
        handle("contactrequest/accept", params -> answerContactRequest(params, "accepted"));
        handle("contactrequest/deny", params -> answerContactRequest(params, "declined"));
        handle("networking/discoverable", this::discoverable);
        handle("note/save", this::saveNote);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer();
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.server.createContext("/", backend::serve);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("backend stand-in at " + backend.baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(String path, Endpoint handler) {
        endpoints.put(path, handler);
    }

    /** The params of every request received on path (after /api/), oldest first. */
    public synchronized List<Map<String, String>> requests(String path) {
        return new ArrayList<>(received.getOrDefault(path, Collections.emptyList()));
    }

    /** Marks the push registration of (eventId, deviceId) disabled, creating it if needed. */
    public synchronized void disablePush(String eventId, String deviceId) {
        pushRegistration(eventId, deviceId).addProperty("isdisabled", "1");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        path = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);

        int status = 200;
        Object answer;
        Endpoint endpoint = endpoints.get(path);
        synchronized (this) {
            received.computeIfAbsent(path, k -> new ArrayList<>()).add(params);
            try {
                if (endpoint == null) {
                    status = 404;
                    answer = Collections.singletonMap("error", "unknown endpoint");
                } else {
                    answer = endpoint.answer(params);
                }
            } catch (RuntimeException e) {
                status = e instanceof IllegalArgumentException ? 400 : 500;
                answer = Collections.singletonMap("error", String.valueOf(e.getMessage()));
            }
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object pushRegister(Map<String, String> params) {
        if (params.get("eventid") == null || params.get("deviceid") == null) {
            throw new IllegalArgumentException("eventid and deviceid are required");
        }
        JsonObject registration = pushRegistration(params.get("eventid"), params.get("deviceid"));
        for (String key : new String[] {"appid", "token", "environment", "os", "lang"}) {
            registration.addProperty(key, params.get(key));
        }
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("id", registration.get("id").getAsString());
        answer.put("isdisabled", "1".equals(text(registration, "isdisabled")) ? "1" : "0");
        return answer;
    }

    /** The event's pending contact requests: {"requests": [request, ...]}. */
    private Object contactRequestList(Map<String, String> params) {
        require(params, "eventid");
        JsonArray pending = new JsonArray();
        for (JsonElement element : state.getAsJsonArray("contactRequests")) {
            JsonObject request = element.getAsJsonObject();
            if (params.get("eventid").equals(text(request, "eventid")) && "pending".equals(text(request, "status"))) {
                pending.add(request.deepCopy());
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("requests", pending);
        return answer;
    }

    /** Accepts or declines a pending request of the event: {"id": requestid, "status": status}. */
    private Object answerContactRequest(Map<String, String> params, String status) {
        require(params, "eventid", "requestid", "registrantid", "deviceid");
        for (JsonElement element : state.getAsJsonArray("contactRequests")) {
            JsonObject request = element.getAsJsonObject();
            if (params.get("requestid").equals(text(request, "id")) && params.get("eventid").equals(text(request, "eventid"))
                    && params.get("registrantid").equals(text(request, "registrantid")) && "pending".equals(text(request, "status"))) {
                request.addProperty("status", status);
                Map<String, String> answer = new LinkedHashMap<>();
                answer.put("id", params.get("requestid"));
                answer.put("status", status);
                return answer;
            }
        }
        throw new IllegalArgumentException("no pending request " + params.get("requestid"));
    }

    /** Stores whether the device's user is discoverable in the event, and answers the stored state. */
    private Object discoverable(Map<String, String> params) {
        require(params, "eventid", "deviceid", "discoverable");
        String value = "1".equals(params.get("discoverable")) ? "1" : "0";
        state.getAsJsonObject("discoverable").addProperty(params.get("eventid") + "/" + params.get("deviceid"), value);
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("eventid", params.get("eventid"));
        answer.put("deviceid", params.get("deviceid"));
        answer.put("discoverable", value);
        return answer;
    }

    /** Stores the device's note under its guid, replacing an earlier version: {"id", "guid", "status": "saved"}. */
    private Object saveNote(Map<String, String> params) {
        require(params, "guid", "deviceid");
        JsonArray notes = state.getAsJsonArray("notes");
        JsonObject note = null;
        for (JsonElement element : notes) {
            if (params.get("guid").equals(text(element.getAsJsonObject(), "guid"))) {
                note = element.getAsJsonObject();
            }
        }
        if (note == null) {
            note = new JsonObject();
            notes.add(note);
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            note.addProperty(param.getKey(), param.getValue());
        }
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("id", params.get("id"));
        answer.put("guid", params.get("guid"));
        answer.put("status", "saved");
        return answer;
    }

    private static void require(Map<String, String> params, String... keys) {
        for (String key : keys) {
            if (params.get(key) == null || params.get(key).isEmpty()) {
                throw new IllegalArgumentException(key + " is required");
            }
        }
    }

    /** Finds the registration of (eventId, deviceId), or adds one with the next numeric id. */
    private JsonObject pushRegistration(String eventId, String deviceId) {
        JsonArray registrations = state.getAsJsonArray("pushRegistrations");
        int lastId = 0;
        for (JsonElement element : registrations) {
            JsonObject registration = element.getAsJsonObject();
            if (eventId.equals(text(registration, "eventid")) && deviceId.equals(text(registration, "deviceid"))) {
                return registration;
            }
            lastId = Math.max(lastId, registration.get("id").getAsInt());
        }
        JsonObject registration = new JsonObject();
        registration.addProperty("id", String.valueOf(lastId + 1));
        registration.addProperty("eventid", eventId);
        registration.addProperty("deviceid", deviceId);
        registration.addProperty("isdisabled", "0");
        registrations.add(registration);
        return registration;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void parse(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
