/*
 * Part of the backend stand-in (see BackendServer): accounts of the app's users in place of the
 * real user service and SMS gateway — registration and login by phone with password or SMS code,
 * tokens, logout, password reset, VIP time and exchange codes, invite codes, feedback, and the
 * engine's auth answers and notices (1001 time refreshed, 1002 login invalid).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;

import static backend.BackendServer.fail;

final class Accounts {

    private static final long SMS_TTL = 600;
    private static final String UPLOAD_URL = "https://www.accelerator.example/files/upload/";

    private final BackendServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> byPhone = new LinkedHashMap<>();
    private final Map<String, User> byId = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Sms> sms = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, JsonObject> codes = new LinkedHashMap<>();
    private final Map<String, Deque<String>> notices = new HashMap<>();
    private int pictures;
    private long nextUserId = 10001;

    static final class User {
        String userid, phone, password = "", nickname, inviteCode, invitedBy, openid = "", unionid = "";
        int type;
        long vipEnd;
        JsonArray coupons = new JsonArray();
        Session session;
        final Set<String> machines = new LinkedHashSet<>();
        final Set<Long> books = new LinkedHashSet<>();
        int unread; // replies to the user's feedback not yet reported by newsred
        int couponsSeen; // coupons the user held at the previous login
    }

    static final class Session {
        final User user;
        final String token, clientKey, machine;

        Session(User user, String token, String clientKey, String machine) {
            this.user = user;
            this.token = token;
            this.clientKey = clientKey;
            this.machine = machine;
        }
    }

    private static final class Sms {
        final String code, type;
        final long time = now();

        Sms(String code, String type) {
            this.code = code;
            this.type = type;
        }
    }

    Accounts(BackendServer server, JsonObject data) {
        this.server = server;
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.userid = o.get("userid").getAsString();
            u.phone = o.get("phone").getAsString();
            u.password = o.get("password").getAsString();
            u.nickname = o.get("nickname").getAsString();
            u.type = o.get("type").getAsInt();
            u.vipEnd = now() + o.get("vip_remain").getAsLong();
            u.inviteCode = o.get("invite_code").getAsString();
            u.coupons = o.getAsJsonArray("coupons");
            if (o.has("openid")) {
                u.openid = o.get("openid").getAsString();
                u.unionid = o.get("unionid").getAsString();
            }
            add(u);
            nextUserId = Math.max(nextUserId, Long.parseLong(u.userid) + 1);
        }
        for (JsonElement e : data.getAsJsonArray("codes")) {
            codes.put(e.getAsJsonObject().get("cdkey").getAsString(), e.getAsJsonObject());
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void add(User u) {
        byPhone.put(u.phone, u);
        byId.put(u.userid, u);
    }

    private User newUser(String phone, String password) {
        User u = new User();
        u.userid = String.valueOf(nextUserId++);
        u.phone = phone;
        u.password = password;
        u.nickname = "用户" + phone.substring(7);
        u.inviteCode = "INV" + u.userid;
        u.vipEnd = now();
        add(u);
        return u;
    }

    User user(String userid) {
        return byId.get(userid);
    }

    /** The user whose current token this is, if it belongs to userid. */
    User byToken(String userid, String token) {
        Session s = sessions.get(token);
        return s != null && s.user.userid.equals(userid) ? s.user : null;
    }

    String lastSmsCode(String phone) {
        return lastSms.get(phone);
    }

    static long vipRemain(User u) {
        return Math.max(0, u.vipEnd - now());
    }

    /** UserData: vip_remain and total_remain in seconds (no other time source, so both are the same). */
    private JsonObject userData(User u, int isReg) {
        long remain = vipRemain(u);
        JsonObject o = new JsonObject();
        o.addProperty("userid", u.userid);
        o.addProperty("username", u.phone);
        o.addProperty("nickname", u.nickname);
        o.addProperty("phone", u.phone);
        if (u.session != null) {
            o.addProperty("login_token", u.session.token);
        }
        o.addProperty("vdays", String.valueOf((remain + 86399) / 86400));
        o.addProperty("isvip", remain > 0 ? 1 : 0);
        o.addProperty("is_reg", isReg);
        o.addProperty("type", u.type);
        o.addProperty("vip_remain", remain);
        o.addProperty("total_remain", remain);
        return o;
    }

    private static void checkPhone(String phone) {
        if (!phone.matches("1\\d{10}")) {
            throw fail("请输入正确的手机号");
        }
    }

    /** AppUtils.checkPassword's rule. */
    private static void checkPassword(String password, String again) {
        if (!password.matches("[A-Za-z0-9]{6,16}")) {
            throw fail("密码为6-16位字母或数字");
        }
        if (!password.equals(again)) {
            throw fail("两次输入的密码不一致");
        }
    }

    private void checkCode(String phone, String code, String type) {
        Sms s = sms.get(phone);
        if (s == null || !s.code.equals(code.trim()) || !s.type.equals(type)) {
            throw fail("验证码错误");
        }
        if (now() - s.time > SMS_TTL) {
            throw fail("验证码已过期，请重新获取");
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A token for u on this client (a new login on the same client keeps its token). A session of
     * the same user on another client ends: its token stops working, its client gets the 1002
     * notice, and its device loses auto-login.
     */
    private JsonObject startSession(User u, String clientKey, String machine, int isReg) {
        Session old = u.session;
        if (old != null && old.clientKey.equals(clientKey) && old.machine.equals(machine)) {
            return userData(u, isReg);
        }
        if (old != null) {
            sessions.remove(old.token);
            if (!old.clientKey.isEmpty() && !old.clientKey.equals(clientKey)) {
                JsonObject n = new JsonObject();
                n.addProperty("type", 1002);
                n.addProperty("status", 0);
                n.addProperty("msg", "您的账号已在其他设备登录");
                queue(old.clientKey, n);
                if (!old.machine.equals(machine)) {
                    u.machines.remove(old.machine);
                }
            }
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) {
            token.append(String.format("%02x", x & 0xff));
        }
        u.session = new Session(u, token.toString(), clientKey, machine);
        sessions.put(u.session.token, u.session);
        if (!machine.isEmpty()) {
            u.machines.add(machine);
        }
        return userData(u, isReg);
    }

    private void queue(String clientKey, JsonObject notice) {
        notices.computeIfAbsent(clientKey, k -> new ArrayDeque<>()).add(BackendServer.GSON.toJson(notice));
    }

    // ---- user endpoints ----

    /** type 1 register, 2 login, 3 password reset, 4 bind (WeChat). */
    Object sendCode(Req r) {
        String phone = r.str("phone");
        String type = r.str("type");
        checkPhone(phone);
        if (!type.matches("[1-4]")) {
            throw fail("参数错误");
        }
        if (type.equals("1") && byPhone.containsKey(phone)) {
            throw fail("该手机号已注册，请直接登录");
        }
        if (type.equals("3") && !byPhone.containsKey(phone)) {
            throw fail("该手机号未注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        sms.put(phone, new Sms(code, type));
        lastSms.put(phone, code);
        // The code is only printed to the server's standard output, and no SMS is sent, unlike the
        // real SMS gateway, which delivers it to the phone as a text message. Read it from the
        // console or from lastSmsCode.
        System.out.println("[SMS gateway stand-in] to " + phone + ": 验证码 " + code + " (type " + type + ")");
        return "";
    }

    /** By password, by SMS code (an unknown phone is registered: is_reg 1), or auto_login. */
    Object login(Req r) {
        String phone = r.str("phone");
        String machine = r.str("machine_code");
        User u = byPhone.get(phone);
        int isReg = 0;
        checkPhone(phone);
        if (r.str("auto_login").equals("1")) {
            if (u == null || !u.machines.contains(machine) || !md5(machine + phone).equalsIgnoreCase(r.str("password"))) {
                throw new Fail("1002", "登录已失效，请重新登录");
            }
        } else if (!r.str("code").isEmpty()) {
            checkCode(phone, r.str("code"), "2");
            sms.remove(phone);
            if (u == null) {
                u = newUser(phone, "");
                isReg = 1;
            }
        } else {
            if (u == null) {
                throw fail("该手机号未注册");
            }
            if (u.password.isEmpty() || !u.password.equals(r.str("password"))) {
                throw fail("手机号或密码错误");
            }
        }
        return startSession(u, r.str("client_key"), machine, isReg);
    }

    Object wxlogin(Req r) {
        String openid = r.str("openid");
        String unionid = r.str("unionid");
        for (User u : byPhone.values()) {
            if ((!unionid.isEmpty() && unionid.equals(u.unionid)) || (!openid.isEmpty() && openid.equals(u.openid))) {
                return startSession(u, r.str("client_key"), r.str("machine_code"), 0);
            }
        }
        throw fail("该微信未绑定手机号，请先绑定注册");
    }

    /** Register, or with openid/unionid bind WeChat to the phone (code type 4). */
    Object reg(Req r) {
        String phone = r.str("phone");
        String password = r.str("password");
        boolean bind = !r.str("openid").isEmpty() || !r.str("unionid").isEmpty();
        checkPhone(phone);
        checkPassword(password, r.str("check_passwords"));
        User u = byPhone.get(phone);
        if (u != null && (!bind || !u.password.equals(password))) {
            throw fail("该手机号已注册");
        }
        checkCode(phone, r.str("code"), bind ? "4" : "1");
        sms.remove(phone);
        int isReg = 0;
        if (u == null) {
            u = newUser(phone, password);
            isReg = 1;
        }
        if (bind) {
            u.openid = r.str("openid");
            u.unionid = r.str("unionid");
        }
        return startSession(u, r.str("client_key"), r.str("machine_code"), isReg);
    }

    Object forgotpass(Req r) {
        String phone = r.str("phone");
        checkPhone(phone);
        User u = byPhone.get(phone);
        if (u == null) {
            throw fail("该手机号未注册");
        }
        checkPassword(r.str("password"), r.str("check_passwords"));
        checkCode(phone, r.str("code"), "3");
        sms.remove(phone);
        u.password = r.str("password");
        return "";
    }

    /**
     * Operator one-click login: the token vouches for the number ("MNO" + Base64 of it, as the
     * operator SDK stand-in issues it); that phone logs in as by SMS code (a new number signs up).
     */
    Object getMobile(Req r) {
        String token = r.str("token");
        String phone = "";
        if (token.startsWith("MNO")) {
            try {
                phone = new String(Base64.getDecoder().decode(token.substring(3)), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                phone = "";
            }
        }
        if (!phone.matches("1\\d{10}")) {
            throw fail("本机号码认证失败，请使用其他方式登录");
        }
        User u = byPhone.get(phone);
        int isReg = 0;
        if (u == null) {
            u = newUser(phone, "");
            isReg = 1;
        }
        return startSession(u, r.str("client_key"), r.str("machine_code"), isReg);
    }

    Object logout(Req r) {
        User u = byToken(r.str("userid"), r.str("login_token"));
        if (u == null) {
            throw new Fail("1002", "登录已失效");
        }
        sessions.remove(u.session.token);
        u.session = null;
        return "";
    }

    Object conviptime(Req r) {
        User u = byId.get(r.str("userid"));
        if (u == null) {
            throw fail("用户不存在");
        }
        JsonObject o = userData(u, 0);
        o.remove("login_token");
        return o;
    }

    Object invitecode(Req r) {
        User u = byId.get(r.str("userid"));
        String code = r.str("invite_code").trim();
        if (u == null) {
            throw fail("请先登录");
        }
        if (u.invitedBy != null) {
            throw fail("您已填写过邀请码");
        }
        if (code.equalsIgnoreCase(u.inviteCode)) {
            throw fail("不能填写自己的邀请码");
        }
        for (User owner : byPhone.values()) {
            if (owner.inviteCode.equalsIgnoreCase(code)) {
                u.invitedBy = owner.userid;
                return server.record("invite", r.obj());
            }
        }
        throw fail("邀请码不存在");
    }

    /** VIP exchange code: adds its days once; the user's client gets a 1001 notice. */
    Object getcode(Req r) {
        User u = byId.get(r.str("userid"));
        if (u == null || !u.phone.equals(r.str("phone"))) {
            throw fail("请先登录");
        }
        JsonObject code = codes.get(r.str("cdkey").trim());
        if (code == null) {
            throw fail("兑换码不存在");
        }
        if (code.has("used_by")) {
            throw fail("兑换码已被使用");
        }
        code.addProperty("used_by", u.userid);
        u.vipEnd = Math.max(now(), u.vipEnd) + code.get("days").getAsLong() * 86400;
        server.record("exchange", r.obj());
        if (u.session != null && !u.session.clientKey.isEmpty()) {
            JsonObject info = new JsonObject();
            info.addProperty("vip_remain", vipRemain(u));
            info.addProperty("userid", u.userid);
            info.addProperty("total_remain", vipRemain(u));
            JsonObject n = new JsonObject();
            n.addProperty("type", 1001);
            n.addProperty("status", 0);
            n.addProperty("msg", "");
            n.add("info", info);
            queue(u.session.clientKey, n);
        }
        JsonObject o = userData(u, 0);
        o.remove("login_token");
        return o;
    }

    /**
     * FeedbackRedData: news = the replies to the user's feedback since the last newsred (the help
     * page that lists them is not served here, so a reply is read once reported); the two notice times.
     */
    Object newsred(Req r) {
        User u = byToken(r.str("userid"), r.str("token"));
        JsonObject o = new JsonObject();
        o.addProperty("news", u == null ? 0 : u.unread);
        if (u != null) {
            u.unread = 0;
        }
        o.addProperty("hdredtime", server.catalog.activityTime());
        o.addProperty("noticetime", server.catalog.lastMessageTime());
        return o;
    }

    /** Login stats; the reply is the coupon tip (CouponTipData): isget 1 when coupons were given since the previous login. */
    Object tlogin(Req r) {
        User u = byToken(r.str("userid"), r.str("login_token"));
        if (u == null) {
            throw new Fail("1002", "登录已失效");
        }
        server.record("tlogin", r.obj());
        JsonObject o = new JsonObject();
        o.addProperty("isget", u.coupons.size() > u.couponsSeen ? 1 : 0);
        u.couponsSeen = u.coupons.size();
        o.add("clist", u.coupons.deepCopy());
        return o;
    }

    /** A feedback picture (base64 in "img"); the reply is its URL. */
    Object uploadfk(Req r) {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(r.str("img"));
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) {
            throw fail("图片上传失败");
        }
        String name = "fk" + (++pictures) + (r.str("filename").toLowerCase().endsWith(".png") ? ".png" : ".jpg");
        JsonObject rec = r.obj();
        rec.remove("img");
        rec.addProperty("url", UPLOAD_URL + name);
        rec.addProperty("size", bytes.length);
        server.record("pictures", rec);
        return UPLOAD_URL + name;
    }

    /** Feedback; the stand-in support answers each at once. */
    Object apppost(Req r) {
        String content = r.str("content").trim();
        if (content.isEmpty()) {
            throw fail("请输入反馈内容");
        }
        User u = byId.get(r.str("userid"));
        if (u != null) {
            u.unread++;
        }
        return server.record("feedback", r.obj());
    }

    // ---- engine ----

    String takeNotices(String clientKey) {
        Deque<String> q = notices.remove(clientKey);
        return q == null ? "" : String.join("\n", q) + "\n";
    }

    /** The speed-up request {gameid, userid, area_id, token, client_key}. */
    JsonObject engineAuth(JsonObject req) {
        String token = req.has("token") ? req.get("token").getAsString() : "";
        String userid = req.has("userid") ? req.get("userid").getAsString() : "";
        long gameid = req.has("gameid") ? req.get("gameid").getAsLong() : 0;
        User u = byToken(userid, token);
        JsonObject res = new JsonObject();
        if (u == null) {
            res.addProperty("status", "1002");
            res.addProperty("msg", "登录已失效");
            return res;
        }
        JsonObject game = server.catalog.rawGame(gameid);
        boolean free = game != null && game.get("freetime").getAsLong() > 0;
        if (vipRemain(u) <= 0 && !free) {
            res.addProperty("status", "412");
            res.addProperty("msg", "加速时长已用完");
            return res;
        }
        JsonArray allow = new JsonArray();
        if (game != null) {
            JsonObject p = new JsonObject();
            p.addProperty("packname", game.get("packname").getAsString());
            p.addProperty("activity", "");
            allow.add(p);
        }
        JsonObject info = new JsonObject();
        // The app takes this as the game's type (0 web game, else launched as an app) with the title.
        info.addProperty("type", game == null ? 0 : game.get("type").getAsInt());
        info.addProperty("title", game == null ? "" : game.get("jctitle").getAsString());
        info.addProperty("title_url", game == null ? "" : game.get("jcurl").getAsString());
        info.addProperty("vip_remain", vipRemain(u));
        info.addProperty("total_remain", vipRemain(u));
        info.add("game_info", allow);
        res.addProperty("status", "0");
        res.addProperty("msg", "");
        res.add("info", info);
        return res;
    }
}
