/*
 * Part of the backend stand-in (see BackendServer): the game catalogue and content in place of the
 * real catalogue service — games with their servers and packages, topics, ranks, categories, tags,
 * banners, ads, the start screen and notices, messages, search, bookings.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.BackendServer.Req;

import static backend.BackendServer.fail;

/**
 * Serves catalogue requests from JSON held in memory. The constructor indexes games by gameid, and
 * categories and tags by typeid. Each handler reads a Req and picks raw games by an id list, a
 * topic, a rank or a type filter. It pages them, with page counted from 1 and a pagesize default
 * that differs per handler, and expands each game into a deep copy. In the copy, the gametype and
 * gametab ids become the matching category and tag objects, and unknown game or type ids are
 * skipped. Errors go out through fail with a message. book changes shared state: it adds the game
 * id to the user's books and raises the stored game's onlinenum only on the first add, so a repeat
 * booking returns the same count. apkPaths gives Web the set of APK paths it may serve.
 */
final class Catalog {

    private final BackendServer server;
    private final Map<Long, JsonObject> games = new LinkedHashMap<>();
    private final Map<Long, JsonObject> categories = new LinkedHashMap<>();
    private final Map<Long, JsonObject> tags = new LinkedHashMap<>();
    private final JsonObject catalog;
    private final JsonObject notices;
    private final JsonObject config;

    Catalog(BackendServer server, JsonArray games, JsonObject catalog, JsonObject notices, JsonObject config) {
        this.server = server;
        this.catalog = catalog;
        this.notices = notices;
        this.config = config;
        for (JsonElement e : games) {
            this.games.put(e.getAsJsonObject().get("gameid").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : catalog.getAsJsonArray("categories")) {
            categories.put(e.getAsJsonObject().get("typeid").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : catalog.getAsJsonArray("tags")) {
            tags.put(e.getAsJsonObject().get("typeid").getAsLong(), e.getAsJsonObject());
        }
    }

    JsonObject rawGame(long id) {
        return games.get(id);
    }

    /** GameData: the game with its gametype/gametab ids expanded to {typeid, typename, img}. */
    private JsonObject game(JsonObject raw) {
        JsonObject g = raw.deepCopy();
        g.add("gametype", types(raw.getAsJsonArray("gametype"), categories));
        g.add("gametab", types(raw.getAsJsonArray("gametab"), tags));
        return g;
    }

    private static JsonArray types(JsonArray ids, Map<Long, JsonObject> from) {
        JsonArray a = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject t = from.get(id.getAsLong());
            if (t != null) {
                a.add(t.deepCopy());
            }
        }
        return a;
    }

    private List<JsonObject> byIds(JsonArray ids) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : ids) {
            JsonObject g = games.get(id.getAsLong());
            if (g != null) {
                list.add(g);
            }
        }
        return list;
    }

    private JsonArray list(List<JsonObject> raws) {
        JsonArray a = new JsonArray();
        for (JsonObject raw : raws) {
            a.add(game(raw));
        }
        return a;
    }

    /** page (from 1) of pagesize items. */
    private static <T> List<T> page(List<T> all, Req r, int defSize) {
        long page = Math.max(1, r.num("page", 1));
        long size = Math.max(1, r.num("pagesize", defSize));
        int from = (int) Math.min(all.size(), (page - 1) * size);
        return all.subList(from, (int) Math.min(all.size(), from + size));
    }

    private JsonObject topic(String key, String value) {
        for (JsonElement e : catalog.getAsJsonArray("topics")) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** HomeTopicListData {ztid, ztname, burl, gamelist}. */
    private JsonObject topicData(JsonObject t, List<JsonObject> games) {
        JsonObject o = new JsonObject();
        o.add("ztid", t.get("ztid"));
        o.add("ztname", t.get("ztname"));
        o.add("burl", t.get("burl"));
        o.add("gamelist", list(games));
        return o;
    }

    private JsonObject rank(long id) {
        for (JsonElement e : catalog.getAsJsonArray("ranks")) {
            if (id == 0 || e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        throw fail("排行榜不存在");
    }

    // ---- startup content ----

    Object startscreen(Req r) {
        JsonElement s = notices.get("startscreen");
        return s == null || s.isJsonNull() ? "" : s;
    }

    /** The current notice, unless the app already has it (its id comes back in "id"). */
    Object notice(Req r) {
        JsonElement n = notices.get("notice");
        JsonObject o = new JsonObject();
        if (n == null || n.isJsonNull()) {
            o.addProperty("id", r.num("id", 0));
            o.addProperty("type", 0);
            return o;
        }
        if (n.getAsJsonObject().get("id").getAsLong() != r.num("id", 0)) {
            return n;
        }
        o.add("id", n.getAsJsonObject().get("id"));
        o.addProperty("type", 0);
        o.add("next_interval", n.getAsJsonObject().get("next_interval"));
        return o;
    }

    long activityTime() {
        return notices.get("activity_time").getAsLong();
    }

    private static long time(String sendtime) {
        return LocalDateTime.parse(sendtime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).toEpochSecond(ZoneOffset.ofHours(8));
    }

    long lastMessageTime() {
        long last = 0;
        for (JsonElement e : notices.getAsJsonArray("messages")) {
            last = Math.max(last, time(e.getAsJsonObject().get("sendtime").getAsString()));
        }
        return last;
    }

    /** MessageData list, newest first, pagesize 10. */
    Object messages(Req r) {
        List<JsonElement> all = new ArrayList<>();
        notices.getAsJsonArray("messages").forEach(all::add);
        all.sort((a, b) -> Long.compare(time(b.getAsJsonObject().get("sendtime").getAsString()),
                time(a.getAsJsonObject().get("sendtime").getAsString())));
        JsonArray a = new JsonArray();
        page(all, r, 10).forEach(a::add);
        return a;
    }

    // ---- catalogue ----

    Object banner(Req r) {
        return catalog.get("banners");
    }

    Object gamead(Req r) {
        return catalog.get("gamead");
    }

    Object speedad(Req r) {
        return catalog.get("speedad");
    }

    /** Every category (the home page and the all-games page both ask with type "index"). */
    Object category(Req r) {
        JsonArray a = new JsonArray();
        categories.values().forEach(c -> a.add(c.deepCopy()));
        return a;
    }

    /** RankTypeData list {id, name}. */
    Object topclass(Req r) {
        JsonArray a = new JsonArray();
        for (JsonElement e : catalog.getAsJsonArray("ranks")) {
            JsonObject o = new JsonObject();
            o.add("id", e.getAsJsonObject().get("id"));
            o.add("name", e.getAsJsonObject().get("name"));
            a.add(o);
        }
        return a;
    }

    /**
     * type hot/new: that home topic; online: the reservation topic (HomeReservationListData);
     * index: a page of 4 home topics; list: a page of 20 games of topic ztid.
     */
    Object ztlists(Req r) {
        String type = r.str("type");
        switch (type) {
            case "hot":
            case "new": {
                JsonObject t = topic("kind", type);
                return topicData(t, byIds(t.getAsJsonArray("games")));
            }
            case "online": {
                JsonObject res = catalog.getAsJsonObject("reservation");
                JsonObject o = new JsonObject();
                o.add("ztid", res.get("ztid"));
                o.add("ztname", res.get("ztname"));
                JsonArray groups = new JsonArray();
                for (JsonElement e : res.getAsJsonArray("groups")) {
                    JsonObject g = new JsonObject();
                    g.add("time", e.getAsJsonObject().get("time"));
                    g.add("games", list(byIds(e.getAsJsonObject().getAsJsonArray("games"))));
                    groups.add(g);
                }
                o.add("gamelist", groups);
                return o;
            }
            case "index": {
                List<JsonObject> all = new ArrayList<>();
                for (JsonElement e : catalog.getAsJsonArray("topics")) {
                    if (e.getAsJsonObject().get("kind").getAsString().equals("index")) {
                        all.add(e.getAsJsonObject());
                    }
                }
                JsonArray a = new JsonArray();
                for (JsonObject t : page(all, r, 4)) {
                    a.add(topicData(t, byIds(t.getAsJsonArray("games"))));
                }
                return a;
            }
            case "list": {
                JsonObject t = topic("ztid", r.str("ztid"));
                JsonObject res = catalog.getAsJsonObject("reservation");
                if (t == null && res.get("ztid").getAsString().equals(r.str("ztid"))) {
                    // the home "新游预约" row opens its topic too: the games of every group
                    JsonArray ids = new JsonArray();
                    res.getAsJsonArray("groups").forEach(g -> ids.addAll(g.getAsJsonObject().getAsJsonArray("games")));
                    t = res.deepCopy();
                    t.add("games", ids);
                }
                if (t == null) {
                    throw fail("专题不存在");
                }
                return topicData(t, page(byIds(t.getAsJsonArray("games")), r, 20));
            }
            default:
                throw fail("参数错误");
        }
    }

    /** HomeTopListData: type top = the first rank's first 10 games; list = a page of 20 of rank tid. */
    Object toplist(Req r) {
        boolean top = r.str("type").equals("top");
        JsonObject rank = rank(top ? 0 : r.num("tid", -1));
        List<JsonObject> all = byIds(rank.getAsJsonArray("games"));
        JsonObject o = new JsonObject();
        o.add("tid", rank.get("id"));
        o.add("topname", rank.get("name"));
        o.add("gamelist", list(top ? all.subList(0, Math.min(10, all.size())) : page(all, r, 20)));
        return o;
    }

    private List<JsonObject> withType(String field, long typeid) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : games.values()) {
            for (JsonElement id : g.getAsJsonArray(field)) {
                if (typeid == 0 || id.getAsLong() == typeid) {
                    list.add(g);
                    break;
                }
            }
        }
        return list;
    }

    /** All games (type all) of category typeid (0 = every category), paged. */
    Object game(Req r) {
        return list(page(withType("gametype", r.num("typeid", 0)), r, 20));
    }

    /** GameTabData {gamelist}: games with tag typeid, paged. */
    Object tabgame(Req r) {
        JsonObject o = new JsonObject();
        o.add("gamelist", list(page(withType("gametab", r.num("typeid", -1)), r, 20)));
        return o;
    }

    private boolean matches(JsonObject g, String keyword) {
        String k = keyword.toLowerCase();
        StringBuilder text = new StringBuilder();
        for (String f : Arrays.asList("name", "title", "subtitle", "gametypename", "packname")) {
            text.append(g.get(f).getAsString()).append(' ');
        }
        for (JsonElement t : types(g.getAsJsonArray("gametab"), tags)) {
            text.append(t.getAsJsonObject().get("typename").getAsString()).append(' ');
        }
        return text.toString().toLowerCase().contains(k);
    }

    /** Games with a recharge page (openurl), by keyword gkeywords, paged. */
    Object fzgame(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : byIds(catalog.getAsJsonArray("recharge"))) {
            if (matches(g, r.str("gkeywords").trim())) {
                list.add(g);
            }
        }
        return list(page(list, r, 20));
    }

    Object hotsearch(Req r) {
        return list(byIds(catalog.getAsJsonArray("hotsearch")));
    }

    Object search(Req r) {
        String keyword = r.str("gkeywords").trim();
        if (keyword.isEmpty()) {
            throw fail("请输入搜索内容");
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : games.values()) {
            if (matches(g, keyword)) {
                list.add(g);
            }
        }
        return list(page(list, r, 20));
    }

    /** A request for a game that is missing from the catalogue; kept. */
    JsonObject apply(Req r) {
        if (r.str("gname").trim().isEmpty()) {
            throw fail("请输入游戏名称");
        }
        return r.obj();
    }

    private JsonObject needGame(Req r) {
        JsonObject g = games.get(r.num("gameid", 0));
        if (g == null) {
            throw fail("游戏不存在");
        }
        return g;
    }

    Object gameinfo(Req r) {
        return game(needGame(r));
    }

    /** The download declaration shown before a download (GameData.content). */
    Object gamedown(Req r) {
        JsonObject g = needGame(r);
        JsonObject o = new JsonObject();
        o.add("gameid", g.get("gameid"));
        o.add("content", config.get("download_declaration"));
        return o;
    }

    /** Booking of a state-2 game; the reply carries the new booking count (onlinenum). */
    Object book(Req r) {
        Accounts.User u = server.accounts.user(r.str("userid"));
        if (u == null) {
            throw fail("请先登录");
        }
        JsonObject g = needGame(r);
        if (g.get("state").getAsInt() != 2) {
            throw fail("该游戏暂不支持预约");
        }
        if (u.books.add(g.get("gameid").getAsLong())) {
            g.addProperty("onlinenum", g.get("onlinenum").getAsLong() + 1);
        }
        JsonObject o = new JsonObject();
        o.add("gameid", g.get("gameid"));
        o.add("onlinenum", g.get("onlinenum"));
        return o;
    }

    /** SendMsgData: the user's booked game ids "12,345" (GET with userid and token). */
    Object bookids(Req r) {
        Accounts.User u = server.accounts.byToken(r.str("userid"), r.str("token"));
        if (u == null) {
            throw new BackendServer.Fail("1002", "登录已失效");
        }
        StringBuilder ids = new StringBuilder();
        for (Long id : u.books) {
            ids.append(ids.length() > 0 ? "," : "").append(id);
        }
        JsonObject o = new JsonObject();
        o.addProperty("gameid", ids.toString());
        o.addProperty("checkcode", "");
        return o;
    }

    /** The games of "12;345;" that are online (not upcoming, state 2). */
    Object mybooks(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (String id : r.str("gameid").split(";")) {
            JsonObject g = id.trim().matches("\\d+") ? games.get(Long.parseLong(id.trim())) : null;
            if (g != null && g.get("state").getAsInt() != 2) {
                list.add(g);
            }
        }
        return list(list);
    }

    /** The catalogue games among the installed packages ("a,b,c"). */
    Object localgame(Req r) {
        Set<String> installed = new HashSet<>(Arrays.asList(r.str("packname").split(",")));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : games.values()) {
            if (installed.contains(g.get("packname").getAsString())) {
                list.add(g);
            }
        }
        return list(list);
    }

    /** Paths of the APKs the app can download (game packages and the update). */
    Set<String> apkPaths() {
        Set<String> paths = new HashSet<>();
        for (JsonObject g : games.values()) {
            String url = g.get("gamedown").getAsString();
            if (!url.isEmpty()) {
                paths.add(java.net.URI.create(url).getPath());
            }
        }
        paths.add(java.net.URI.create(config.getAsJsonObject("upgrade").get("download_url").getAsString()).getPath());
        return paths;
    }
}
