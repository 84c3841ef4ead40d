/*
 * Stand-in for the servers the SDK talks to (they can't be reached here): one in-memory HTTP
 * server on a free loopback port, started by tests and the example. start() points the SDK's
 * clients at it through the sdk.proxy setting; it routes each request by its Host header and
 * path, and computes its answers from what it was sent and what it holds.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer implements HttpHandler {

    private static final Pattern MAC_PART = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    /** TapTap tokens by kid, each with the profile of its user. */
    private final Map<String, JSONObject> tapTapTokens = new HashMap<String, JSONObject>();
    /** Names and ID numbers certified through TapTap, by openid. */
    public final Map<String, String> certified = new HashMap<String, String>();
    /** Apps by client id: the config appid_info answers, which a test registers. */
    public final Map<String, JSONObject> apps = new HashMap<String, JSONObject>();
    /** XD users by id. */
    public final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    /** Verification codes sent by SMS: "login <uid>" or "register <area code> <mobile>". */
    public final Map<String, String> codes = new HashMap<String, String>();
    /** Orders by id. */
    public final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
    /** Diagnostics received. */
    public final List<Map<String, String>> diagnostics = new ArrayList<Map<String, String>>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    /** Third-party accounts ("qq <openid>", "wx <refresh token>", "taptap <openid>") and user names, to user ids. */
    private final Map<String, String> accounts = new HashMap<String, String>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private int counter = 1000;
    /** The headers of the last request, for a test to read. */
    public volatile Headers lastRequestHeaders;
    public volatile int requestCount;

    private StandInServer() throws IOException {
        // Listens over plain HTTP on a loopback port the system picks, in place of the named hosts
        // it answers for. Everything it knows lives in this object's maps and is gone when the
        // process ends.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public static StandInServer start() throws IOException {
        StandInServer standIn = new StandInServer();
        System.setProperty("sdk.proxy", "127.0.0.1:" + standIn.server.getAddress().getPort());
        return standIn;
    }

    /** What the TapTap app hands back after the user authorizes: a new token of a new user. */
    public synchronized JSONObject issueTapTapToken(String name) throws Exception {
        JSONObject token = new JSONObject()
                .put("kid", "kid-" + UUID.randomUUID())
                .put("access_token", UUID.randomUUID().toString())
                .put("token_type", "mac")
                .put("mac_key", UUID.randomUUID().toString().replace("-", ""))
                .put("mac_algorithm", "hmac-sha-1");
        tapTapTokens.put(token.getString("kid"), new JSONObject(token.toString())
                .put("profile", new JSONObject().put("name", name).put("avatar", "https://img.example/" + name + ".png")
                        .put("openid", "open-" + UUID.randomUUID()).put("unionid", "union-" + UUID.randomUUID())));
        return token;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        lastRequestHeaders = exchange.getRequestHeaders();
        requestCount++;
        URI uri = exchange.getRequestURI();
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = uri.getRawPath();
        Map<String, String> params = form(uri.getRawQuery());
        params.putAll(form(readBody(exchange.getRequestBody())));
        Object answer;
        try {
            synchronized (this) {
                answer = route(exchange, host, path, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Answer(500, String.valueOf(e));
        }
        int status = 200;
        if (answer instanceof Answer) {
            status = ((Answer) answer).status;
            answer = ((Answer) answer).body;
        }
        byte[] bytes = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** A status with a JSON or plain-text body. */
    private static class Answer {
        final int status;
        final Object body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Answer error(int status, String key, String message) throws JSONException {
        return new Answer(status, new JSONObject().put(key, message));
    }

    /** An app that appid_info knows, with the config a test may change. */
    public synchronized JSONObject addApp(String clientId) throws JSONException {
        JSONObject app = new JSONObject().put("pingpp_appid", "pingpp-" + clientId).put("wx_appid", "")
                .put("qq_appid", "1104" + clientId.length()).put("alipay_ename", clientId).put("kf_app", clientId)
                .put("taptap_client_id", "tap-" + clientId).put("need_login_shiming", 2)
                .put("need_charge_shiming", 1).put("need_register_shiming", 1).put("game_name", clientId + " game");
        apps.put(clientId, app);
        return app;
    }

    /** What the vendor's web sign-in of that account leaves in the browser: a session cookie. */
    public synchronized String webSession(String name) throws JSONException {
        String sid = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        tokens.put(token, accounts.get("name " + name));
        sessions.put(sid, token);
        return "session=" + sid;
    }

    /** An XD account with a password; a phone makes it a two-step account. */
    public synchronized JSONObject addUser(String name, String password, String phone) throws JSONException {
        JSONObject user = newUser(name, "1");
        user.put("password", password);
        if (phone != null) {
            user.put("phone", phone).put("twoauth", true);
        }
        accounts.put("name " + name, user.getString("id"));
        return user;
    }

    private JSONObject newUser(String name, String site) throws JSONException {
        String id = site.isEmpty() ? UUID.randomUUID().toString() : String.valueOf(++counter);
        JSONObject user = new JSONObject().put("id", id).put("name", name == null ? "guest-" + id.substring(0, 8) : name)
                .put("site", site).put("xd_id", site.isEmpty() ? "" : "xd" + id).put("tmp_to_xd", false);
        users.put(id, user);
        return user;
    }

    /** The user of an access token; a guest's id is its token. */
    private JSONObject userOfToken(String token) {
        String id = tokens.get(token);
        return token == null ? null : users.get(id != null ? id : token);
    }

    private JSONObject accountUser(String account, String name) throws JSONException {
        String id = accounts.get(account);
        if (id == null) {
            id = newUser(name, "2").getString("id");
            accounts.put(account, id);
        }
        return users.get(id);
    }

    /** A two-step account is asked for its code; otherwise a new token, binding the guest of temp_uid. */
    private Object signIn(JSONObject user, Map<String, String> p, boolean codeChecked) throws JSONException {
        if (user.optBoolean("twoauth") && !codeChecked) {
            String phone = user.getString("phone");
            return new JSONObject().put("needTwoauth", true).put("uid", user.getString("id"))
                    .put("phone", phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4));
        }
        JSONObject guest = users.get(p.get("temp_uid"));
        if (guest != null && guest.getString("site").isEmpty()) {
            guest.put("bound_to", user.getString("id"));
            user.put("tmp_to_xd", true);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.getString("id"));
        return new JSONObject().put("access_token", token).put("user_id", user.getString("id"));
    }

    private Object route(HttpExchange exchange, String host, String path, Map<String, String> p) throws Exception {
        if (host.equals("openapi.taptap.com")) {
            return tapTap(exchange, host, path, p);
        } else if (host.equals("account.platform.example") && path.equals("/apimob/appid_info")) {
            JSONObject app = apps.get(p.get("client_id"));
            return app == null ? error(404, "error", "unknown client_id") : app;
        } else if (host.equals("auth.sample-game.example") && path.equals("/apimob/get_mobile_verify_code")) {
            String key = "login".equals(p.get("type")) ? "login " + p.get("user_id") : "register " + p.get("area_code") + " " + p.get("mobile");
            if (key.startsWith("login") && !users.containsKey(p.get("user_id"))) {
                return error(400, "error_description", "ไม่พบผู้ใช้");
            }
            // The code is only kept in codes, for a test to read. No SMS goes out, as it would
            // from a real verification-code service.
            codes.put(key, String.valueOf(100000 + new java.util.Random().nextInt(900000)));
            return new JSONObject().put("status", true);
        } else if (host.equals("api.sdk.example") && path.equals("/v1/user/user_fcm_set")) {
            JSONObject user = userOfToken(p.get("access_token"));
            String id = p.get("realid");
            if (user == null) {
                return error(401, "error_description", "invalid_token");
            } else if (p.get("realname") == null || p.get("realname").isEmpty() || id == null || !id.matches("\\d{17}[\\dXx]")) {
                return error(400, "error_description", "หมายเลขบัตรประจำตัวไม่ถูกต้อง");
            }
            user.put("realname", p.get("realname")).put("realid", id);
            return new JSONObject().put("status", true);
        } else if (host.equals("api.sdk-host.example") && path.equals("/v1/sdk/pingpp_charge")) {
            JSONObject order = orders.get(p.get("order_id"));
            JSONObject user = userOfToken(p.get("access_token"));
            if (order == null || user == null || !order.getString("user").equals(user.getString("id"))) {
                return error(400, "error", "invalid order");
            }
            // The charge is made up on the spot in test mode. No payment channel is contacted, and
            // the order keeps its created status.
            return new JSONObject().put("id", "ch_" + (++counter)).put("object", "charge").put("livemode", false)
                    .put("channel", "wx").put("order_id", order.getString("id")).put("amount", order.getString("amount"));
        } else if (host.equals("login.service.example") || host.equals("sdkvendor.example")) {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            java.util.regex.Matcher session = Pattern.compile("session=([\\w-]+)").matcher(cookie == null ? "" : cookie);
            if (userOfToken(p.get("access_token")) == null && session.find() && sessions.containsKey(session.group(1))) {
                p.put("access_token", sessions.get(session.group(1)));
            }
            return xd(path, p);
        }
        return error(404, "error", "unknown " + host + path);
    }

    private Object xd(String path, Map<String, String> p) throws Exception {
        boolean knownApp = apps.containsKey(p.get("client_id"));
        if (path.startsWith("/v1/oauth/") && !knownApp) {
            return error(400, "error", "unknown client_id");
        } else if (path.equals("/v1/oauth/guest")) {
            String id = newUser(null, "").getString("id");
            return new JSONObject().put("uuid", id);
        } else if (path.equals("/v1/user")) {
            JSONObject user = userOfToken(p.get("access_token"));
            if (user == null || user.has("bound_to")) {
                return error(401, "error", "invalid_token");
            }
            return new JSONObject().put("access_token", p.get("access_token")).put("id", user.getString("id")).put("name", user.getString("name"))
                    .put("site", user.getString("site")).put("xd_id", user.getString("xd_id"))
                    .put("tmp_to_xd", user.getBoolean("tmp_to_xd")).put("authoriz_state", user.has("realid") ? "1" : "0");
        } else if (path.equals("/v1/oauth/password")) {
            JSONObject user = users.get(accounts.get("name " + p.get("username")));
            if (user == null || !user.getString("password").equals(p.get("password"))) {
                return new JSONObject().put("error", "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง");
            }
            return signIn(user, p, false);
        } else if (path.equals("/v1/oauth/code")) {
            String code = codes.get("login " + p.get("uid"));
            if (code == null || !code.equals(p.get("code"))) {
                return new JSONObject().put("error", "รหัสยืนยันไม่ถูกต้อง");
            }
            codes.remove("login " + p.get("uid"));
            return signIn(users.get(p.get("uid")), p, true);
        } else if (path.equals("/v1/oauth/register")) {
            String name = p.get("username");
            String password = p.get("password");
            String phone = p.get("mobile");
            if (accounts.containsKey("name " + name)) {
                return new JSONObject().put("error", "ชื่อผู้ใช้นี้ถูกใช้แล้ว");
            } else if (password == null || password.length() < 6 || (phone == null && !password.equals(p.get("confirm")))) {
                return new JSONObject().put("error", "รหัสผ่านไม่ถูกต้อง");
            } else if (phone != null && !String.valueOf(codes.remove("register " + p.get("area_code") + " " + phone)).equals(p.get("code"))) {
                return new JSONObject().put("error", "รหัสยืนยันไม่ถูกต้อง");
            }
            JSONObject user = addUser(name, password, null);
            if (phone != null) {
                user.put("phone", phone);
            }
            return signIn(user, p, false);
        } else if (path.equals("/v1/oauth/weixin")) {
            String refresh = p.get("refresh_token");
            if (refresh == null) {
                refresh = UUID.randomUUID().toString();
                accountUser("wx " + refresh, "wx-" + p.get("code"));
            } else if (!accounts.containsKey("wx " + refresh)) {
                return error(401, "error", "invalid refresh_token");
            }
            Object answer = signIn(accountUser("wx " + refresh, null), p, false);
            return answer instanceof JSONObject ? ((JSONObject) answer).put("refresh_token", refresh) : answer;
        } else if (path.equals("/v1/oauth/qq")) {
            if (p.get("openid") == null || p.get("access_token") == null) {
                return error(401, "error", "invalid qq token");
            }
            return signIn(accountUser("qq " + p.get("openid"), "qq-" + p.get("openid").hashCode()), p, false);
        } else if (path.equals("/v1/oauth/taptap")) {
            JSONObject token = tapTapTokens.get(p.get("kid"));
            if (token == null || !token.getString("mac_key").equals(p.get("mac_key"))) {
                return error(401, "error", "invalid taptap token");
            }
            JSONObject profile = token.getJSONObject("profile");
            return signIn(accountUser("taptap " + profile.getString("openid"), profile.getString("name")), p, false);
        } else if (path.equals("/v1/oauth/autologin_url")) {
            if (userOfToken(p.get("access_token")) == null) {
                return error(401, "error", "invalid_token");
            }
            return new JSONObject().put("url", "https://login.service.example/v1/autologin?ticket=" + UUID.randomUUID());
        } else if (path.equals("/v1/game_name") && knownApp) {
            return new JSONObject().put("name", apps.get(p.get("client_id")).getString("game_name"));
        } else if (path.equals("/v1/diagnostics")) {
            diagnostics.add(p);
            return new JSONObject().put("status", true);
        } else if (path.equals("/v1/sdk/create_order") || path.equals("/v1/sdk/create_temp_order")) {
            JSONObject user = userOfToken(p.containsKey("temp_uid") ? p.get("temp_uid") : p.get("access_token"));
            if (user == null || user.has("bound_to")) {
                return error(401, "error", "invalid_token");
            } else if (!knownApp || p.get("order_id") == null || !p.get("amount").matches("\\d+(\\.\\d+)?") || !(Float.parseFloat(p.get("amount")) > 0)) {
                return new Answer(400, "invalid order");
            }
            String id = "XD" + (++counter);
            JSONObject order = new JSONObject(p).put("id", id).put("user", user.getString("id")).put("status", "created");
            orders.put(id, order);
            return new JSONObject().put("id", id).put("appAmount", p.get("amount")).put("order_id", p.get("order_id"));
        } else if (path.equals("/v1/sdk/alipay_sign")) {
            return alipaySign(p);
        } else if (path.equals("/sdk/alipay_check_sign")) {
            String signed = p.get("sign_string");
            int at = signed == null ? -1 : signed.lastIndexOf("&sign=\"");
            int end = at < 0 ? -1 : signed.indexOf('"', at + 7);
            return new JSONObject().put("res", end > 0 && signed.substring(at + 7, end).equals(md5(signed.substring(0, at) + SERVER_KEY)));
        }
        return error(404, "error", "not found " + path);
    }

    private static final String SERVER_KEY = "stand-in-alipay-key";

    /** Checks the client's MD5 of the sorted order fields, then signs the Alipay order string. */
    private Object alipaySign(Map<String, String> p) throws Exception {
        JSONObject order = orders.get(p.get("id"));
        Map<String, String> fields = new java.util.TreeMap<String, String>(p);
        fields.keySet().retainAll(java.util.Arrays.asList("id", "client_id", "amount", "detail", "notify_url", "title"));
        fields.put("title", java.net.URLEncoder.encode(String.valueOf(p.get("title")), "utf-8"));
        StringBuilder presign = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            presign.append(presign.length() == 0 ? "" : "&").append(field.getKey()).append("=").append(field.getValue());
        }
        if (order == null || !md5(presign.toString()).equals(p.get("sign"))) {
            return error(400, "error", "bad sign");
        }
        String orderString = "partner=\"" + p.get("client_id") + "\"&out_trade_no=\"" + order.getString("id")
                + "\"&subject=\"" + p.get("title") + "\"&total_fee=\"" + p.get("amount") + "\"";
        return new JSONObject().put("res", orderString + "&sign=\"" + md5(orderString + SERVER_KEY) + "\"");
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The TapTap API: each request must carry a MAC signed with a token it issued. */
    private Object tapTap(HttpExchange exchange, String host, String path, Map<String, String> params) throws Exception {
        JSONObject token = checkMac(exchange, host, path, exchange.getRequestURI().getRawQuery());
        if (token == null) {
            return new Answer(401, new JSONObject().put("success", false).put("data", new JSONObject().put("error", "invalid_mac")));
        } else if (path.equals("/account/profile/v1")) {
            return new JSONObject().put("success", true).put("data", token.getJSONObject("profile"));
        } else if (path.equals("/account/certify/v1")) {
            String name = params.get("name");
            String id = params.get("id_card");
            if (name == null || name.isEmpty() || id == null || !id.matches("\\d{17}[\\dXx]")) {
                return new Answer(400, new JSONObject().put("success", false).put("data", new JSONObject().put("error", "invalid_id_card")));
            }
            certified.put(token.getJSONObject("profile").getString("openid"), name + " " + id);
            return new JSONObject().put("success", true).put("data", new JSONObject());
        }
        return error(404, "error", "not_found");
    }

    /** The token whose mac_key signed this request (MAC scheme, port 443 of the https API), or null. */
    private JSONObject checkMac(HttpExchange exchange, String host, String path, String query) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("MAC ")) {
            return null;
        }
        Map<String, String> parts = new HashMap<String, String>();
        Matcher matcher = MAC_PART.matcher(authorization);
        while (matcher.find()) {
            parts.put(matcher.group(1), matcher.group(2));
        }
        JSONObject token = tapTapTokens.get(parts.get("id"));
        if (token == null || parts.get("ts") == null || parts.get("nonce") == null) {
            return null;
        }
        String base = parts.get("ts") + "\n" + parts.get("nonce") + "\n" + exchange.getRequestMethod() + "\n"
                + path + (query == null ? "" : "?" + query) + "\n" + host + "\n443\n\n";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(token.getString("mac_key").getBytes("UTF-8"), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
        return expected.equals(parts.get("mac")) ? token : null;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
