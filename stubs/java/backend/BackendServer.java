// Stands in for the app's backend server (the REST API behind core.API), which cannot be had here:
// an HTTP server on 127.0.0.1 with in-memory data seeded from stubs/data/seed.json. Params come as the GET
// query or the POST JSON body, the session as "session_key"; errors are {"message"} with 400/404, and 403
// when a path needs a session that is missing or unknown. Seeded logins: "_logins" at the top of the seed.
// Run: java -cp <classes>:gson-2.8.9.jar backend.BackendServer [port] [seedPath]
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    public static final int DEFAULT_PORT = 18080;
    public static final String DEFAULT_SEED = "stubs/data/seed.json";

    /** A path's work: gets the request params (query or body) and the session's user (null if none). */
    public interface Handler {
        JsonObject handle(JsonObject params, JsonObject user) throws Exception;
    }

    /** Thrown by handlers: answered as {"message": ...} with this HTTP code. */
    public static class Fail extends RuntimeException {
        final int code;
        /** Reply fields beside "message" (AddCustomer reads error_code / error_message). */
        public final JsonObject fields = new JsonObject();

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Route {
        final boolean session;
        final Handler handler;

        Route(boolean session, Handler handler) {
            this.session = session;
            this.handler = handler;
        }
    }

    private static final Map<String, Route> routes = new HashMap<>();
    private static final Pattern NUMBER_SEGMENT = Pattern.compile("/(\\d+)(?=/|$)");
    /** Collections by name ("users", "stores", "orders", ...). */
    public static final Map<String, List<JsonObject>> data = new HashMap<>();
    /** The seed's "app" object (version_code, force_update_message). */
    public static JsonObject app = new JsonObject();
    /** session_key -> user id */
    public static final Map<String, Integer> sessions = new HashMap<>();
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, args.length > 1 ? args[1] : DEFAULT_SEED);
        System.out.println("Backend on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static void start() throws IOException {
        start(DEFAULT_PORT, DEFAULT_SEED);
    }

    /** Fresh data from the seed file; the server and the device stand-ins start once and keep their connections. */
    public static synchronized void start(int port, String seedPath) throws IOException {
        synchronized (data) {
            data.clear();
            sessions.clear();
            routes.clear();
            load(seedPath);
            AuthEndpoints.register();
            StoreEndpoints.register();
            IotEndpoints.register();
            CostEndpoints.register();
            BypassEndpoints.register();
            WorkshopEndpoints.register();
            ReportEndpoints.register();
            StaffCustomerEndpoints.register();
            StaffEndpoints.register();
            OrderEndpoints.register();
            CustomerEndpoints.register();
            CourierEndpoints.register();
            AlarmEndpoints.register();
        }
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", BackendServer::serve);
            server.start();
        }
        Devices.start();
    }

    private static void load(String seedPath) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(seedPath), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            app = root.has("app") ? root.getAsJsonObject("app") : new JsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                if (!entry.getValue().isJsonArray()) continue;
                List<JsonObject> list = all(entry.getKey());
                for (JsonElement item : entry.getValue().getAsJsonArray()) list.add(item.getAsJsonObject());
            }
        }
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        Devices.stop();
    }

    /** Registers a handler; the path matches with and without its slashes, "{id}" matches a number. */
    public static void route(String path, boolean needsSession, Handler handler) {
        routes.put(trim(path), new Route(needsSession, handler));
    }

    private static String trim(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    private static void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonObject out;
        try {
            JsonObject params = new JsonObject();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int i = pair.indexOf('=');
                    if (i < 0) params.addProperty(decode(pair), "");
                    else params.addProperty(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
                }
            }
            String body = read(exchange.getRequestBody());
            if (!body.trim().isEmpty()) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
                    params.add(e.getKey(), e.getValue());
            }
            String path = trim(exchange.getRequestURI().getPath());
            Route route = routes.get(path);
            Matcher m = NUMBER_SEGMENT.matcher("/" + path);
            if (route == null && m.find()) {
                route = routes.get(trim(m.replaceFirst("/{id}")));
                if (!params.has("id")) params.addProperty("id", m.group(1));
            }
            if (route == null) throw new Fail(404, "Not found: " + path);
            synchronized (data) {
                JsonObject user = null;
                if (params.has("session_key") && sessions.containsKey(params.get("session_key").getAsString()))
                    user = find("users", sessions.get(params.get("session_key").getAsString()));
                if (route.session && user == null) throw new Fail(403, "Session expired, please log in again");
                out = route.handler.handle(params, user);
            }
        } catch (Fail f) {
            code = f.code;
            out = message(f.getMessage());
            for (Map.Entry<String, JsonElement> e : f.fields.entrySet()) out.add(e.getKey(), e.getValue());
        } catch (Exception e) {
            e.printStackTrace();
            code = 400;
            out = message("Bad request: " + e);
        }
        send(exchange, code, out.toString());
    }

    static String decode(String s) throws IOException {
        return URLDecoder.decode(s, "UTF-8");
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    // ---- data ----

    public static List<JsonObject> all(String collection) {
        synchronized (data) {
            return data.computeIfAbsent(collection, k -> new ArrayList<>());
        }
    }

    /** Items whose key has the given value (compared as text, so "5" from a query matches 5). */
    public static List<JsonObject> where(String collection, String key, Object value) {
        String v = value instanceof JsonElement ? ((JsonElement) value).getAsString() : String.valueOf(value);
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject o : all(collection)) {
            JsonElement e = o.get(key);
            if (e != null && e.isJsonPrimitive() && e.getAsString().equals(v)) result.add(o);
        }
        return result;
    }

    public static JsonObject first(String collection, String key, Object value) {
        List<JsonObject> found = where(collection, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    public static JsonObject find(String collection, Object id) {
        return first(collection, "id", id);
    }

    /** find, or 404. */
    public static JsonObject get(String collection, Object id) {
        JsonObject o = find(collection, id);
        if (o == null) throw new Fail(404, collection + " " + id + " not found");
        return o;
    }

    /** Adds the item with the next id (highest id + 1) and returns it. */
    public static JsonObject insert(String collection, JsonObject item) {
        int max = 0;
        for (JsonObject o : all(collection)) max = Math.max(max, o.get("id").getAsInt());
        item.addProperty("id", max + 1);
        all(collection).add(item);
        return item;
    }

    /** The params' mobile_number, refused with the message when a user other than the owner has it. */
    public static String numberOf(JsonObject p, JsonObject owner, String message) {
        String mobile = required(p, "mobile_number");
        JsonObject other = first("users", "mobile_number", mobile);
        if (other != null && other != owner) throw new Fail(400, message);
        return mobile;
    }

    /** A new customer (type 1) of the params' name and address, preferring the store; not stored yet. */
    public static JsonObject customer(JsonObject p, String email, String mobile, int store) {
        JsonObject c = new JsonObject();
        c.addProperty("name", required(p, "name"));
        c.addProperty("type", 1);
        c.addProperty("is_superuser", false);
        c.addProperty("email", email);
        c.addProperty("address", str(p, "address"));
        c.addProperty("mobile_number", mobile);
        c.add("birthday", null);
        c.add("gender", null);
        c.addProperty("store_preference", store);
        return c;
    }

    /** The user's employee record; refused for anyone else. */
    public static JsonObject employee(JsonObject user) {
        JsonObject employee = employeeOf(user);
        if (employee == null) throw new Fail(400, "Only store employees can do this");
        return employee;
    }

    /** A flag of the params or data: absent and JSON null are false. */
    public static boolean flag(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    /** Seconds of an ISO date-time (yyyy-MM-ddTHH:mm:ss) as the app sends it. */
    public static long unix(String iso) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(iso).getTime() / 1000;
    }

    /** The time now in seconds, as the data keeps it. */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A reply of one field. */
    public static JsonObject one(String key, JsonElement value) {
        JsonObject r = new JsonObject();
        r.add(key, value);
        return r;
    }

    public static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(o);
        return a;
    }

    /** The text of a param, or null when absent or JSON null. */
    public static String str(JsonObject params, String key) {
        JsonElement e = params.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The text of a param, or 400 when absent or empty. */
    public static String required(JsonObject params, String key) {
        String s = str(params, key);
        if (s == null || s.isEmpty()) throw new Fail(400, key + " is required");
        return s;
    }

    public static String newSession(JsonObject user) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, user.get("id").getAsInt());
        return key;
    }

    /** The employee record of a user, or null. */
    public static JsonObject employeeOf(JsonObject user) {
        return user == null ? null : first("employees", "user", user.get("id"));
    }

    // ---- views shared by the endpoints ----

    /** A store as the app's Store.fromJSON reads it, without the store's secrets and login settings. */
    public static JsonObject storeJson(JsonObject store) {
        JsonObject s = store.deepCopy();
        for (String k : new String[]{"login", "csPassword", "password_code", "default_customer"}) s.remove(k);
        return s;
    }

    /** A user as Session.saveUserData / User.fromJSON read it (every key present; store_preference expanded). */
    public static JsonObject userJson(JsonObject user) {
        JsonObject u = new JsonObject();
        for (String k : new String[]{"id", "name", "type", "is_superuser", "email", "address", "mobile_number", "birthday", "gender"})
            u.add(k, user.has(k) ? user.get(k) : JsonNull.INSTANCE);
        JsonElement pref = user.get("store_preference");
        JsonObject store = pref == null || pref.isJsonNull() ? null : find("stores", pref);
        u.add("store_preference", store == null ? JsonNull.INSTANCE : storeJson(store));
        return u;
    }
}
