// Stand-in for the event backend, which cannot be had here: a small HTTP server on 127.0.0.1 that
// answers the app's endpoints under /api/ (form-encoded POST or query string in, JSON out; an
// uploaded image is served back at the path its upload answered). Every answer is computed from an
// in-memory state, seeded from stubs/backend/seed.json, and the request.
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
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private HttpServer server;

    private BackendServer() throws IOException {
        byte[] seed = Files.readAllBytes(new File("stubs/backend/seed.json").toPath());
        state = JsonParser.parseString(new String(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        handle("push/register", this::pushRegister);
        handle("image/upload", this::imageUpload);
        handle("conversation/leave", this::conversationLeave);
        handle("myprogram/add", this::programAdd);
        handle("myprogram/remove", this::programRemove);
        handle("myprogram/sessionAvailability", this::sessionAvailability);
        handle("sync/changes", this::syncChanges);
        handle("networking/contacts", this::networkingContacts);
        handle("networking/discover", this::networkingDiscover);
        handle("networking/request/send", params -> moveRelation(params, "", "sent"));
        handle("networking/request/accept", params -> moveRelation(params, "pending", "accepted"));
        handle("networking/request/cancel", params -> moveRelation(params, "sent", ""));
        handle("networking/contact/delete", params -> moveRelation(params, "accepted", ""));
        handle("app/update", this::appUpdate);
        handle("oidc/configuration", this::oidcConfiguration);
        handle("oidc/authorize", this::oidcAuthorize);
        handle("oidc/token", this::oidcToken);
        handle("conversation/list", this::conversationList);
        handle("localization/list", this::localizationList);
        handle("contactrequest/accept", params -> answerContactRequest(params, "accepted"));
        handle("contactrequest/deny", params -> answerContactRequest(params, "declined"));
        handle("contactrequest/list", this::contactRequestList);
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

    /**
     * Sets what the update asks of the app's start: "updatingEvent", "activate" (the account must
     * be activated) or "passwordRecovery"; none is set at first.
     */
    public synchronized void setStartFlag(String flag, boolean value) {
        state.addProperty(flag, value);
    }

    /** Marks the push registration of (eventId, deviceId) disabled, creating it if needed. */
    public synchronized void disablePush(String eventId, String deviceId) {
        pushRegistration(eventId, deviceId).addProperty("isdisabled", "1");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        path = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
        byte[] upload = uploads.get(path);
        if (upload != null) {
            exchange.sendResponseHeaders(200, upload.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(upload);
            }
            return;
        }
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

    /** Stores the image (base64 "image", file "name") and answers its URL as "path"; a GET of it serves the bytes. */
    private Object imageUpload(Map<String, String> params) {
        byte[] image = Base64.getDecoder().decode(params.getOrDefault("image", ""));
        if (image.length == 0) {
            throw new IllegalArgumentException("image is required");
        }
        String name = params.getOrDefault("name", "image.jpg");
        String path = "uploads/" + (uploads.size() + 1) + name.substring(Math.max(0, name.lastIndexOf('.')));
        uploads.put(path, image);
        return Collections.singletonMap("path", baseUrl() + path);
    }

    /** The caller leaves the conversation (id) of the event (eventid): it goes off the list and its id is echoed; an unknown one answers 400. */
    private Object conversationLeave(Map<String, String> params) {
        JsonArray conversations = state.getAsJsonArray("conversations");
        for (int i = 0; i < conversations.size(); i++) {
            JsonObject conversation = conversations.get(i).getAsJsonObject();
            if (text(conversation, "id").equals(params.get("id")) && text(conversation, "eventid").equals(params.get("eventid"))) {
                conversations.remove(i);
                return Collections.singletonMap("id", params.get("id"));
            }
        }
        throw new IllegalArgumentException("no conversation " + params.get("id") + " in event " + params.get("eventid"));
    }

    /**
     * Adds the object to the user's program of the event. A session must exist and not be full
     * (its places taken by the programs holding it); the refusal is a JSON answer with an error.
     */
    private Object programAdd(Map<String, String> params) {
        for (String key : new String[] {"eventid", "userid", "object", "objectid"}) {
            if (params.get(key) == null) {
                throw new IllegalArgumentException(key + " is required");
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        boolean added = !programEntries(params).isEmpty();
        if (!added && "session".equals(params.get("object"))) {
            JsonObject session = session(params.get("eventid"), params.get("objectid"));
            String error = session == null ? "Unknown session" : isFull(session) ? "This session is full" : null;
            if (error != null) {
                answer.put("status", session == null ? 404 : 409);
                answer.put("error", error);
                return answer;
            }
        }
        if (!added) {
            JsonObject entry = new JsonObject();
            for (String key : new String[] {"eventid", "userid", "object", "objectid"}) {
                entry.addProperty(key, params.get(key));
            }
            state.getAsJsonArray("program").add(entry);
        }
        answer.put("status", 200);
        return answer;
    }

    private Object programRemove(Map<String, String> params) {
        for (JsonObject entry : programEntries(params)) {
            state.getAsJsonArray("program").remove(entry);
        }
        return Collections.singletonMap("status", 200);
    }

    /** Whether each session of the event is full ("1") or not ("0"). */
    private Object sessionAvailability(Map<String, String> params) {
        List<Map<String, String>> data = new ArrayList<>();
        for (JsonElement element : state.getAsJsonArray("sessions")) {
            JsonObject session = element.getAsJsonObject();
            if (text(session, "eventid").equals(params.get("eventid"))) {
                Map<String, String> availability = new LinkedHashMap<>();
                availability.put("id", text(session, "id"));
                availability.put("isfull", isFull(session) ? "1" : "0");
                data.add(availability);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 200);
        answer.put("data", data);
        return answer;
    }

    /** Takes one queued change of the device; answers how many the user has sent. */
    private Object syncChanges(Map<String, String> params) {
        if (params.get("action") == null || params.get("id") == null) {
            throw new IllegalArgumentException("action and id are required");
        }
        JsonArray changes = state.getAsJsonArray("syncChanges");
        changes.add(gson.toJsonTree(params));
        int count = 0;
        for (JsonElement change : changes) {
            count += String.valueOf(params.get("userid")).equals(text(change.getAsJsonObject(), "userid")) ? 1 : 0;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 200);
        answer.put("count", count);
        return answer;
    }

    /** The program entries of the request's (eventid, userid, object, objectid). */
    private List<JsonObject> programEntries(Map<String, String> params) {
        List<JsonObject> entries = new ArrayList<>();
        for (JsonElement element : state.getAsJsonArray("program")) {
            JsonObject entry = element.getAsJsonObject();
            boolean same = true;
            for (String key : new String[] {"eventid", "userid", "object", "objectid"}) {
                same &= text(entry, key).equals(params.get(key));
            }
            if (same) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private JsonObject session(String eventId, String id) {
        for (JsonElement element : state.getAsJsonArray("sessions")) {
            JsonObject session = element.getAsJsonObject();
            if (text(session, "eventid").equals(eventId) && text(session, "id").equals(id)) {
                return session;
            }
        }
        return null;
    }

    /**
     * The app's data (app row, events, texts, tabs, chat keys, registrants, launchers and feature
     * settings, sessions, personal settings; each row with the columns of the app's table) and
     * whether the app may start: it has no sign-in, or the request's access token is one the
     * sign-in issued; and the start flags that are set.
     */
    private Object appUpdate(Map<String, String> params) {
        JsonObject app = state.getAsJsonObject("app");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("app", Collections.singletonList(app));
        for (String table : new String[] {"events", "localization", "tabs", "messagingsettings", "launchers", "featuresettings", "personalsettings"}) {
            answer.put(table, state.get(table));
        }
        answer.put("registrant", columns("registrants", "id", "eventid", "firstname", "name"));
        answer.put("sessions", columns("sessions", "id", "eventid", "name", "startdate", "enddate", "meeting"));
        answer.put("startnext", text(app, "oidcclientid") == null || issued("oidcTokens", "access_token", params.get("accesstoken")) != null);
        for (String flag : new String[] {"updatingEvent", "activate", "passwordRecovery"}) {
            if (state.has(flag)) {
                answer.put(flag, state.get(flag).getAsBoolean());
            }
        }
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

    /** The entries of the named state array, each with only those of the keys it has. */
    private JsonArray columns(String name, String... keys) {
        JsonArray rows = new JsonArray();
        for (JsonElement element : array(name)) {
            JsonObject row = new JsonObject();
            for (String key : keys) {
                if (element.getAsJsonObject().has(key)) {
                    row.add(key, element.getAsJsonObject().get(key));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private boolean isFull(JsonObject session) {
        int taken = 0;
        for (JsonElement element : state.getAsJsonArray("program")) {
            JsonObject entry = element.getAsJsonObject();
            taken += "session".equals(text(entry, "object")) && text(session, "eventid").equals(text(entry, "eventid"))
                    && text(session, "id").equals(text(entry, "objectid")) ? 1 : 0;
        }
        return taken >= session.get("capacity").getAsInt();
    }

    private JsonArray array(String name) {
        if (!state.has(name)) {
            state.add(name, new JsonArray());
        }
        return state.getAsJsonArray(name);
    }

    /** The event's pending contact requests: {"requests": [request, ...]}. */
    private Object contactRequestList(Map<String, String> params) {
        required(params, "eventid");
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

    /** Stores whether the device's user is discoverable in the event, and answers the stored state. */
    private Object discoverable(Map<String, String> params) {
        required(params, "eventid");
        required(params, "deviceid");
        required(params, "discoverable");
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
        required(params, "guid");
        required(params, "deviceid");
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

    /** The device's contacts in the event: the registrants it has a contact or a request with. */
    private Object networkingContacts(Map<String, String> params) {
        List<JsonObject> contacts = new ArrayList<>();
        for (JsonElement element : state.getAsJsonArray("registrants")) {
            JsonObject registrant = element.getAsJsonObject();
            JsonObject relation = relation(params, text(registrant, "id"), false);
            if (Objects.equals(params.get("eventid"), text(registrant, "eventid")) && relation != null
                    && !text(relation, "status").isEmpty()) {
                contacts.add(contact(registrant, text(relation, "status")));
            }
        }
        return Collections.singletonMap("contacts", contacts);
    }

    /**
     * The event's registrants the device may meet: the discoverable ones (source "event") or those
     * whose badge met the device's (source "badge"), each with its status toward the device.
     */
    private Object networkingDiscover(Map<String, String> params) {
        boolean badge = "badge".equals(params.get("source"));
        List<JsonObject> contacts = new ArrayList<>();
        for (JsonElement element : state.getAsJsonArray("registrants")) {
            JsonObject registrant = element.getAsJsonObject();
            JsonObject relation = relation(params, text(registrant, "id"), false);
            boolean listed = badge ? relation != null && "badge".equals(text(relation, "source"))
                    : "1".equals(text(registrant, "discoverable"));
            if (listed && Objects.equals(params.get("eventid"), text(registrant, "eventid"))) {
                contacts.add(contact(registrant, relation == null ? "" : text(relation, "status")));
            }
        }
        return Collections.singletonMap("contacts", contacts);
    }

    /**
     * Moves the relation between the device and registrant "id" of the event from one status to
     * the next ("" is none); any other status is refused.
     */
    private Object moveRelation(Map<String, String> params, String from, String to) {
        boolean known = false;
        for (JsonElement element : state.getAsJsonArray("registrants")) {
            JsonObject registrant = element.getAsJsonObject();
            known |= Objects.equals(params.get("id"), text(registrant, "id"))
                    && Objects.equals(params.get("eventid"), text(registrant, "eventid"));
        }
        if (!known) {
            throw new IllegalArgumentException("no registrant " + params.get("id") + " in the event");
        }
        JsonObject relation = relation(params, params.get("id"), true);
        if (!from.equals(text(relation, "status"))) {
            throw new IllegalArgumentException("the status is '" + text(relation, "status") + "', not '" + from + "'");
        }
        relation.addProperty("status", to);
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("id", params.get("id"));
        answer.put("status", to);
        return answer;
    }

    /** The relation of the request's device with the registrant in the event; create adds a blank one. */
    private JsonObject relation(Map<String, String> params, String registrantId, boolean create) {
        JsonArray relations = state.getAsJsonArray("relations");
        for (JsonElement element : relations) {
            JsonObject relation = element.getAsJsonObject();
            if (Objects.equals(params.get("eventid"), text(relation, "eventid"))
                    && Objects.equals(params.get("deviceid"), text(relation, "deviceid"))
                    && registrantId.equals(text(relation, "registrantid"))) {
                return relation;
            }
        }
        if (!create) {
            return null;
        }
        JsonObject relation = new JsonObject();
        relation.addProperty("eventid", params.get("eventid"));
        relation.addProperty("deviceid", params.get("deviceid"));
        relation.addProperty("registrantid", registrantId);
        relation.addProperty("source", "event");
        relation.addProperty("status", "");
        relations.add(relation);
        return relation;
    }

    private static JsonObject contact(JsonObject registrant, String status) {
        JsonObject contact = registrant.deepCopy();
        contact.remove("discoverable");
        contact.addProperty("status", status);
        return contact;
    }

    /** The event's conversations. */
    private Object conversationList(Map<String, String> params) {
        String eventId = required(params, "eventid");
        JsonArray conversations = new JsonArray();
        for (JsonElement element : state.getAsJsonArray("conversations")) {
            if (eventId.equals(text(element.getAsJsonObject(), "eventid"))) {
                conversations.add(element.deepCopy());
            }
        }
        return Collections.singletonMap("conversations", conversations);
    }

    /** The event's texts, key to value. */
    private Object localizationList(Map<String, String> params) {
        String eventId = required(params, "eventid");
        Map<String, String> texts = new LinkedHashMap<>();
        for (JsonElement element : state.getAsJsonArray("localization")) {
            JsonObject text = element.getAsJsonObject();
            if (eventId.equals(text(text, "eventid"))) {
                texts.put(text(text, "key"), text(text, "value"));
            }
        }
        return Collections.singletonMap("texts", texts);
    }

    /** Answers a pending contact request of the event from the registrant; it is then no longer pending. */
    private Object answerContactRequest(Map<String, String> params, String status) {
        String requestId = required(params, "requestid");
        String eventId = required(params, "eventid");
        String registrantId = required(params, "registrantid");
        required(params, "deviceid");
        for (JsonElement element : state.getAsJsonArray("contactRequests")) {
            JsonObject request = element.getAsJsonObject();
            if (requestId.equals(text(request, "id")) && eventId.equals(text(request, "eventid"))
                    && registrantId.equals(text(request, "registrantid")) && "pending".equals(text(request, "status"))) {
                request.addProperty("status", status);
                request.addProperty("answeredby", params.get("deviceid"));
                Map<String, String> answer = new LinkedHashMap<>();
                answer.put("id", requestId);
                answer.put("status", status);
                return answer;
            }
        }
        throw new IllegalArgumentException("no pending contact request " + requestId);
    }

    private static String required(Map<String, String> params, String key) {
        String value = params.get(key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(key + " is required");
        }
        return value;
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
