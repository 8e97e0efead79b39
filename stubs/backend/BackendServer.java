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
        handle("app/update", this::appUpdate);
        handle("oidc/configuration", this::oidcConfiguration);
        handle("oidc/authorize", this::oidcAuthorize);
        handle("oidc/token", this::oidcToken);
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

    /**
     * The app's data (app row, events, texts) and whether the app may start: it has no sign-in, or
     * the request's access token is one the sign-in issued.
     */
    private Object appUpdate(Map<String, String> params) {
        JsonObject app = state.getAsJsonObject("app");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("app", Collections.singletonList(app));
        answer.put("events", state.get("events"));
        answer.put("localization", state.get("localization"));
        answer.put("startnext", text(app, "oidcclientid") == null || issued("oidcTokens", "access_token", params.get("accesstoken")) != null);
        return answer;
    }

    /** The identity provider's configuration for a known client: where its sign-in page is. */
    private Object oidcConfiguration(Map<String, String> params) {
        client(params);
        return Collections.singletonMap("authorization_endpoint", baseUrl() + "oidc/authorize");
    }

    /**
     * The sign-in page, as the browser gets it once the user has signed in: a new code for the
     * client, handed back in the redirect to the client's redirect URI.
     */
    private Object oidcAuthorize(Map<String, String> params) {
        JsonObject client = client(params);
        if (!"code".equals(params.get("response_type"))) {
            throw new IllegalArgumentException("response_type must be code");
        }
        JsonObject code = new JsonObject();
        code.addProperty("code", java.util.UUID.randomUUID().toString());
        code.addProperty("client_id", text(client, "client_id"));
        array("oidcCodes").add(code);
        return Collections.singletonMap("redirect", text(client, "redirect_uri") + "?code=" + text(code, "code"));
    }

    /** Exchanges an unused code issued to the same client for an access token. */
    private Object oidcToken(Map<String, String> params) {
        JsonObject client = client(params);
        JsonObject code = issued("oidcCodes", "code", params.get("code"));
        if (!"authorization_code".equals(params.get("grant_type")) || code == null || code.has("used")
                || !text(client, "client_id").equals(text(code, "client_id"))) {
            throw new IllegalArgumentException("invalid_grant");
        }
        code.addProperty("used", "1");
        JsonObject token = new JsonObject();
        token.addProperty("access_token", java.util.UUID.randomUUID().toString());
        token.addProperty("token_type", "Bearer");
        array("oidcTokens").add(token);
        return token;
    }

    /** The seeded client named by client_id whose redirect URI matches the request's, if it gives one. */
    private JsonObject client(Map<String, String> params) {
        for (JsonElement element : array("oidcClients")) {
            JsonObject client = element.getAsJsonObject();
            if (text(client, "client_id").equals(params.get("client_id"))
                    && (params.get("redirect_uri") == null || text(client, "redirect_uri").equals(params.get("redirect_uri")))) {
                return client;
            }
        }
        throw new IllegalArgumentException("unknown client");
    }

    /** The entry of the named array whose key has the value, or null. */
    private JsonObject issued(String name, String key, String value) {
        for (JsonElement element : array(name)) {
            if (value != null && value.equals(text(element.getAsJsonObject(), key))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray array(String name) {
        if (!state.has(name)) {
            state.add(name, new JsonArray());
        }
        return state.getAsJsonArray(name);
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
