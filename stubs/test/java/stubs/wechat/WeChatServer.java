/*
 * Stand-in for WeChat's OAuth API (api.weixin.qq.com: sns/oauth2/access_token,
 * sns/oauth2/refresh_token, sns/userinfo) and for the config service (/getWxApp/v2), which these
 * machines cannot reach. One HTTP server on 127.0.0.1; HttpClient reaches it through its
 * brilavan.http.base setting. Apps and the signed-in user come from wechat-data.properties.
 */
package stubs.wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class WeChatServer {
    public static final long EXPIRES_IN_SECONDS = 7200;

    private final Properties data = new Properties();
    private final SecureRandom random = new SecureRandom();
    /** code -> appid; each code is good once. */
    private final Map<String, String> codes = new HashMap<>();
    /** refresh_token -> appid. */
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** access_token -> {appid, expiry in ms}. */
    private final Map<String, String[]> accessTokens = new HashMap<>();
    private HttpServer server;

    public WeChatServer() {
        try (InputStream in = WeChatServer.class.getResourceAsStream("wechat-data.properties")) {
            data.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL to hand HttpClient. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the WeChat app hands an app that the user let sign in: a code for appid. */
    public synchronized String newCode(String appid) {
        String code = randomHex(16);
        // Codes here never lapse with time, whereas WeChat expires an unused code after five
        // minutes. The single use comes from the remove in accessToken.
        codes.put(code, appid);
        return code;
    }

    /** The openid of the signed-in user under appid. */
    public String openid(String appid) {
        return "o" + Integer.toHexString((appid + data.getProperty("user.unionid")).hashCode());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = pairs(rawQuery == null ? "" : rawQuery);
        String body;
        synchronized (this) {
            switch (exchange.getRequestURI().getPath()) {
                case "/getWxApp/v2":
                    body = wxApp(query.get("value"));
                    break;
                case "/sns/oauth2/access_token":
                    body = accessToken(decoded(query));
                    break;
                case "/sns/oauth2/refresh_token":
                    body = refreshToken(decoded(query));
                    break;
                case "/sns/userinfo":
                    body = userInfo(decoded(query));
                    break;
                default:
                    body = error(40066, "invalid url");
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The config service: value is Base64 of pid=...&package=...; answers that package's app. */
    private String wxApp(String value) {
        Map<String, String> params;
        try {
            params = pairs(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | NullPointerException e) {
            return "<xml><resultCode>2</resultCode><resultMsg>bad value</resultMsg></xml>";
        }
        String prefix = "app." + params.get("package") + ".";
        if (data.getProperty(prefix + "appid") == null) {
            return "<xml><resultCode>1</resultCode><resultMsg>unknown package</resultMsg></xml>";
        }
        StringBuilder xml = new StringBuilder("<xml><resultCode>0</resultCode>");
        for (String field : new String[]{"appid", "appsecret", "mchid", "apikey", "notifyurl"}) {
            xml.append('<').append(field).append('>').append(data.getProperty(prefix + field))
                    .append("</").append(field).append('>');
        }
        return xml.append("</xml>").toString();
    }

    private String accessToken(Map<String, String> q) {
        String appid = q.get("appid");
        String secret = secretOf(appid);
        if (secret == null) {
            return error(40013, "invalid appid");
        }
        if (!secret.equals(q.get("secret"))) {
            return error(40125, "invalid appsecret");
        }
        if (!"authorization_code".equals(q.get("grant_type"))) {
            return error(40002, "invalid grant_type");
        }
        if (!appid.equals(codes.remove(q.get("code")))) {
            return error(40029, "invalid code");
        }
        String refreshToken = randomHex(24);
        // Refresh tokens stay valid for as long as this server runs, whereas WeChat's expire after
        // thirty days.
        refreshTokens.put(refreshToken, appid);
        return tokenReply(appid, refreshToken) + ",\"unionid\":\"" + data.getProperty("user.unionid") + "\"}";
    }

    private String refreshToken(Map<String, String> q) {
        String appid = q.get("appid");
        if (secretOf(appid) == null) {
            return error(40013, "invalid appid");
        }
        if (!"refresh_token".equals(q.get("grant_type"))) {
            return error(40002, "invalid grant_type");
        }
        if (!appid.equals(refreshTokens.get(q.get("refresh_token")))) {
            return error(40030, "invalid refresh_token");
        }
        return tokenReply(appid, q.get("refresh_token")) + "}";
    }

    /** A new access_token for appid, as the opening of WeChat's JSON reply. */
    private String tokenReply(String appid, String refreshToken) {
        String accessToken = randomHex(24);
        accessTokens.put(accessToken, new String[]{appid,
                String.valueOf(System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000)});
        // The scope is always snsapi_userinfo, whatever scope the app asked for, whereas WeChat
        // reports the scope that was granted.
        return "{\"access_token\":\"" + accessToken + "\",\"expires_in\":" + EXPIRES_IN_SECONDS
                + ",\"refresh_token\":\"" + refreshToken + "\",\"openid\":\"" + openid(appid)
                + "\",\"scope\":\"snsapi_userinfo\"";
    }

    private String userInfo(Map<String, String> q) {
        String[] token = accessTokens.get(q.get("access_token"));
        if (token == null) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        if (System.currentTimeMillis() >= Long.parseLong(token[1])) {
            return error(42001, "access_token expired");
        }
        if (!openid(token[0]).equals(q.get("openid"))) {
            return error(40003, "invalid openid");
        }
        // Any lang parameter is ignored and privilege is always empty, whereas WeChat localises
        // the place names according to lang.
        return "{\"openid\":\"" + openid(token[0]) + "\",\"nickname\":\"" + data.getProperty("user.nickname")
                + "\",\"sex\":" + data.getProperty("user.sex") + ",\"province\":\"" + data.getProperty("user.province")
                + "\",\"city\":\"" + data.getProperty("user.city") + "\",\"country\":\"" + data.getProperty("user.country")
                + "\",\"headimgurl\":\"" + data.getProperty("user.headimgurl") + "\",\"privilege\":[],\"unionid\":\""
                + data.getProperty("user.unionid") + "\"}";
    }

    private String secretOf(String appid) {
        for (String key : data.stringPropertyNames()) {
            if (key.endsWith(".appid") && data.getProperty(key).equals(appid)) {
                return data.getProperty(key.substring(0, key.length() - "appid".length()) + "appsecret");
            }
        }
        return null;
    }

    /** The name=value pairs of a query string, undecoded. */
    private static Map<String, String> pairs(String query) {
        Map<String, String> result = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            result.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return result;
    }

    private static Map<String, String> decoded(Map<String, String> query) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            result.put(entry.getKey(), URLDecoder.decode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static String error(int errcode, String errmsg) {
        return "{\"errcode\":" + errcode + ",\"errmsg\":\"" + errmsg + "\"}";
    }

    private String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        StringBuilder hex = new StringBuilder();
        for (byte b : buffer) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
