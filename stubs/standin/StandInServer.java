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
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class StandInServer implements HttpHandler {

    private static final Pattern MAC_PART = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    /** TapTap tokens by kid, each with the profile of its user. */
    private final Map<String, JSONObject> tapTapTokens = new HashMap<String, JSONObject>();
    /** Names and ID numbers certified through TapTap, by openid. */
    public final Map<String, String> certified = new HashMap<String, String>();
    /** The headers of the last request, for a test to read. */
    public volatile Headers lastRequestHeaders;
    public volatile int requestCount;

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public static StandInServer start() throws IOException {
        StandInServer standIn = new StandInServer();
        System.setProperty("sdk.proxy", "127.0.0.1:" + standIn.server.getAddress().getPort());
        return standIn;
    }

    public void stop() {
        System.clearProperty("sdk.proxy");
        server.stop(0);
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
        int status = 200;
        JSONObject answer;
        try {
            synchronized (this) {
                if (host.equals("openapi.taptap.com")) {
                    JSONObject token = checkMac(exchange, host, path, uri.getRawQuery());
                    if (token == null) {
                        status = 401;
                        answer = new JSONObject().put("success", false).put("data", new JSONObject().put("error", "invalid_mac"));
                    } else if (path.equals("/account/profile/v1")) {
                        answer = new JSONObject().put("success", true).put("data", token.getJSONObject("profile"));
                    } else if (path.equals("/account/certify/v1")) {
                        String name = params.get("name");
                        String id = params.get("id_card");
                        if (name == null || name.isEmpty() || id == null || !id.matches("\\d{17}[\\dXx]")) {
                            status = 400;
                            answer = new JSONObject().put("success", false).put("data", new JSONObject().put("error", "invalid_id_card"));
                        } else {
                            certified.put(token.getJSONObject("profile").getString("openid"), name + " " + id);
                            answer = new JSONObject().put("success", true).put("data", new JSONObject());
                        }
                    } else {
                        status = 404;
                        answer = new JSONObject().put("error", "not_found");
                    }
                } else {
                    status = 404;
                    answer = new JSONObject().put("error", "unknown host " + host);
                }
            }
        } catch (Exception e) {
            status = 500;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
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
