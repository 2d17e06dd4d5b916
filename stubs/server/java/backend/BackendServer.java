/*
 * Stand-in for the app's backend: replaces the API servers behind every host the app names
 * (api.accelerator.example, api.service.example, api.speedapp.example, ... all are answered
 * alike), their file hosts, the SMS gateway (codes are printed on the console) and the
 * acceleration engine's auth server (/engine/notices, /engine/auth, /engine/echo, as in the
 * engine <-> backend protocol the native-lib stand-in follows).
 *
 * One JDK com.sun.net.httpserver server on 127.0.0.1:<port>. The app reaches it through its one
 * server setting: -Daccelerator.server=<baseUrl>. Calls are /index.php?m=..&c=..&a=..; a POST
 * carries its JSON in the form field "info" (Base64 of the UTF-8 bytes XOR the cycling key
 * "rensania", as the native stand-in encodes it), a GET carries its parameters in the query. The
 * reply is the envelope {status, msg, info} with status "0" on success.
 *
 * Its data are the plain JSON files in stubs/server/data (system property backend.data overrides
 * the directory); state (users, tokens, SMS codes, bookings, feedback, stats...) lives in memory,
 * seeded from those files, and is never written back. APKs and images are made on the fly.
 *
 * Start: BackendServer.start(port) from a test (0 = a free port), or main (port from args[0],
 * default 8080) until killed.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final byte[] KEY = "rensania".getBytes(StandardCharsets.US_ASCII);

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path dataDir;
    final Accounts accounts;
    final Catalog catalog;
    final Web web;
    private final JsonObject config;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, List<JsonObject>> records = new LinkedHashMap<>();
    // client keys whose engine has polled for notices
    private final Set<String> linked = new HashSet<>();

    interface Handler {
        Object handle(Req r);
    }

    private BackendServer(int port) throws IOException {
        dataDir = Paths.get(System.getProperty("backend.data", "stubs/server/data"));
        config = read("config.json").getAsJsonObject();
        catalog = new Catalog(this, read("games.json").getAsJsonArray(), read("catalog.json").getAsJsonObject(),
                read("notices.json").getAsJsonObject(), config);
        accounts = new Accounts(this, read("users.json").getAsJsonObject());
        web = new Web(this);
        routes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + s.baseUrl() + " (data: " + s.dataDir.toAbsolutePath() + ")");
        System.out.println("Start the app with -Daccelerator.server=" + s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- for tests ----

    /** The last SMS code "sent" to phone (the console shows the same), or null. */
    public synchronized String lastSmsCode(String phone) {
        return accounts.lastSmsCode(phone);
    }

    /**
     * What the server kept of one kind: "activate", "pageclick", "speedup", "tlogin", "channel",
     * "banner_click", "apply" (missing-game requests), "feedback", "pictures", "invite", "exchange",
     * "engine_link" (an engine's first notice poll: client_key), "engine_auth" (the engine's speed-up requests: gameid, userid, area_id, token, client_key).
     */
    public synchronized List<JsonObject> records(String kind) {
        List<JsonObject> list = records.get(kind);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Sets the upgrade record's version_id (the app offers the update when it is above its versionCode). */
    public synchronized void setUpgradeVersion(String versionId) {
        config.getAsJsonObject("upgrade").addProperty("version_id", versionId);
    }

    // ---- routing ----

    private void routes() {
        // startup, config, stats
        routes.put("api/user/startscreen", catalog::startscreen);
        routes.put("api/common/notice", catalog::notice);
        routes.put("api/common/upgrade", r -> config.get("upgrade"));
        routes.put("api/appant/config", r -> config.get("config"));
        routes.put("api/appant/downconfig", r -> config.get("downconfig"));
        routes.put("api/appant/appupdate", this::appupdate);
        routes.put("api/appant/activate", r -> record("activate", r.obj()));
        routes.put("api/tjan/pageclick", this::pageclick);
        routes.put("api/tjan/speedup", r -> record("speedup", r.obj()));
        routes.put("api/tjan/tlogin", accounts::tlogin);
        routes.put("poster/index/app_click", r -> record("banner_click", r.obj()));
        routes.put("api/common/newconnect", this::newconnect);
        routes.put("api/appant/localgame", catalog::localgame);
        routes.put("api/appant/bookids", catalog::bookids);
        routes.put("api/appant/mybooks", catalog::mybooks);
        // accounts
        routes.put("api/user/sendCode", accounts::sendCode);
        routes.put("api/user/login", accounts::login);
        routes.put("api/user/wxlogin", accounts::wxlogin);
        routes.put("api/user/reg", accounts::reg);
        routes.put("api/user/forgotpass", accounts::forgotpass);
        routes.put("api/user/getMobile", accounts::getMobile);
        routes.put("api/user/logout", accounts::logout);
        routes.put("api/user/conviptime", accounts::conviptime);
        routes.put("api/user/invitecode", accounts::invitecode);
        routes.put("api/appant/getcode", accounts::getcode);
        routes.put("suggestions/an/newsred", accounts::newsred);
        routes.put("api/imgup/uploadfk", accounts::uploadfk);
        routes.put("suggestions/an/apppost", accounts::apppost);
        // catalogue
        routes.put("api/appant/banner", catalog::banner);
        routes.put("api/appant/ztlists", catalog::ztlists);
        routes.put("api/appant/toplist", catalog::toplist);
        routes.put("api/appant/gamead", catalog::gamead);
        routes.put("api/appant/category", catalog::category);
        routes.put("api/appant/topclass", catalog::topclass);
        routes.put("api/appant/game", catalog::game);
        routes.put("api/appant/tabgame", catalog::tabgame);
        routes.put("api/appant/fzgame", catalog::fzgame);
        routes.put("api/appant/hotsearch", catalog::hotsearch);
        routes.put("api/appant/search", catalog::search);
        routes.put("api/appant/apply", r -> record("apply", catalog.apply(r)));
        routes.put("api/appant/gameinfo", catalog::gameinfo);
        routes.put("api/appant/book", catalog::book);
        routes.put("api/appant/gamedown", catalog::gamedown);
        routes.put("api/appant/speedad", catalog::speedad);
        routes.put("api/notice_app/an_notice", catalog::messages);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            Map<String, String> query = parseForm(uri.getRawQuery());
            if (path.startsWith("/engine/")) {
                engine(ex, path, query);
            } else if (path.startsWith("/files/")) {
                web.file(ex, path);
            } else if (path.equals("/index.php") && routes.containsKey(mca(query))) {
                api(ex, routes.get(mca(query)), query);
            } else {
                send(ex, 404, "application/json", envelope("404", "接口不存在：" + mca(query), null));
            }
        } catch (IOException e) {
            // the client went away (e.g. a download paused)
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) {
                send(ex, 500, "text/plain", "server error: " + e);
            }
        } finally {
            ex.close();
        }
    }

    private static String mca(Map<String, String> q) {
        return q.getOrDefault("m", "") + "/" + q.getOrDefault("c", "") + "/" + q.getOrDefault("a", "");
    }

    private void api(HttpExchange ex, Handler handler, Map<String, String> query) throws IOException {
        JsonElement payload = null;
        String reply;
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                String info = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).get("info");
                if (info != null && !info.isEmpty()) {
                    try {
                        payload = JsonParser.parseString(decode(info));
                    } catch (RuntimeException e) {
                        throw fail("参数错误");
                    }
                }
            }
            Object info;
            synchronized (this) {
                info = handler.handle(new Req(query, payload));
            }
            reply = envelope("0", "", info instanceof JsonElement ? (JsonElement) info
                    : new JsonPrimitive(info == null ? "" : String.valueOf(info)));
        } catch (Fail f) {
            reply = envelope(f.status, f.getMessage(), null);
        }
        send(ex, 200, "application/json", reply);
    }

    private static String envelope(String status, String msg, JsonElement info) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        if (info != null) {
            o.add("info", info);
        }
        return GSON.toJson(o);
    }

    // ---- simple endpoints ----

    private Object appupdate(Req r) {
        record("channel", r.obj());
        JsonObject o = new JsonObject();
        o.addProperty("channel", r.str("channel"));
        return o;
    }

    private Object pageclick(Req r) {
        if (r.payload != null && r.payload.isJsonArray()) {
            for (JsonElement e : r.payload.getAsJsonArray()) {
                if (e.isJsonObject()) {
                    record("pageclick", e.getAsJsonObject());
                }
            }
        }
        return "";
    }

    /** The auth-server list (bean ServerData): this server itself. */
    private Object newconnect(Req r) {
        JsonObject s = new JsonObject();
        s.addProperty("priority", 1);
        s.addProperty("server", "127.0.0.1:" + port());
        s.addProperty("type", "1");
        JsonArray a = new JsonArray();
        a.add(s);
        return a;
    }

    synchronized Object record(String kind, JsonObject o) {
        JsonObject copy = o.deepCopy();
        copy.addProperty("time", Accounts.now());
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(copy);
        return "";
    }

    // ---- engine auth server ----

    private void engine(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        switch (path) {
            case "/engine/notices": {
                String body;
                synchronized (this) {
                    String clientKey = query.getOrDefault("client_key", "");
                    body = accounts.takeNotices(clientKey);
                    if (linked.add(clientKey)) {
                        JsonObject link = new JsonObject();
                        link.addProperty("client_key", clientKey);
                        record("engine_link", link);
                    }
                }
                send(ex, 200, "text/plain; charset=utf-8", body);
                break;
            }
            case "/engine/auth": {
                JsonObject req = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                JsonObject res;
                synchronized (this) {
                    res = accounts.engineAuth(req);
                    record("engine_auth", req);
                }
                send(ex, 200, "application/json", GSON.toJson(res));
                break;
            }
            case "/engine/echo":
                send(ex, 200, "text/plain", "ok");
                break;
            default:
                send(ex, 404, "text/plain", "not found");
        }
    }

    // ---- helpers ----

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8));
    }

    /** Base64-decode, XOR with the cycling key, UTF-8. */
    static String decode(String info) {
        byte[] b = Base64.getMimeDecoder().decode(info);
        for (int i = 0; i < b.length; i++) {
            b[i] ^= KEY[i % KEY.length];
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** One API call: the decoded info JSON (object, or the array of pageclick) and the query. */
    static final class Req {
        final Map<String, String> query;
        final JsonElement payload;

        Req(Map<String, String> query, JsonElement payload) {
            this.query = query;
            this.payload = payload;
        }

        JsonObject obj() {
            JsonObject o = payload != null && payload.isJsonObject() ? payload.getAsJsonObject().deepCopy() : new JsonObject();
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (!o.has(e.getKey()) && !e.getKey().matches("[mca]")) {
                    o.addProperty(e.getKey(), e.getValue());
                }
            }
            return o;
        }

        /** A value from info, else from the query; "" when absent. */
        String str(String key) {
            if (payload != null && payload.isJsonObject()) {
                JsonElement e = payload.getAsJsonObject().get(key);
                if (e != null && !e.isJsonNull()) {
                    return e.isJsonPrimitive() ? e.getAsString() : e.toString();
                }
            }
            return query.getOrDefault(key, "");
        }

        long num(String key, long def) {
            try {
                String s = str(key).trim();
                return s.isEmpty() ? def : Long.parseLong(s);
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    /** A refused call: the envelope gets this status and msg (the app shows msg). */
    static final class Fail extends RuntimeException {
        final String status;

        Fail(String status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    static Fail fail(String msg) {
        return new Fail("1", msg);
    }
}
