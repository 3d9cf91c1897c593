/*
 * Stand-in for WeChat's API server, which can't be reached here: a small HTTP server that answers only the calls
 * this service makes (access token, jsapi ticket, login code, phone number, mini-program code), from its own state.
 * It also plays the mini program's side: /stub/logincode and /stub/phonecode issue the codes that WeChat would hand
 * to a real mini program. Start: java wxapi.WxApiStub <port> <apps file of appid=secret lines>.
 */
package wxapi;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WxApiStub {

    private static final int EXPIRES_IN = 7200;

    private static final ObjectMapper JSON = new ObjectMapper();

    private record Token(String appid, long expiresAt) {
    }

    private record LoginCode(String appid, String user) {
    }

    private interface Route {
        Object answer(Map<String, String> query, Map<String, String> body) throws Exception;
    }

    private final Properties apps = new Properties();

    private final Map<String, Token> tokens = new ConcurrentHashMap<>();

    private final Map<String, String> tickets = new ConcurrentHashMap<>();

    private final Map<String, LoginCode> loginCodes = new ConcurrentHashMap<>();

    private final Map<String, String> phoneCodes = new ConcurrentHashMap<>();

    private final Map<String, String> openIds = new ConcurrentHashMap<>();

    private final Map<String, String> unionIds = new ConcurrentHashMap<>();

    private HttpServer server;

    public static void main(String[] args) throws IOException {
        WxApiStub stub = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("WeChat API stand-in on http://localhost:" + stub.port() + "/");
    }

    /**
     * @param port      0 for a free port
     * @param appsFile  appid=secret lines
     */
    public static WxApiStub start(int port, String appsFile) throws IOException {
        WxApiStub stub = new WxApiStub();
        try (Reader reader = new FileReader(appsFile, StandardCharsets.UTF_8)) {
            stub.apps.load(reader);
        }
        stub.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Each call issues a new token here, while WeChat's stable_token returns the same token
        // while it is still valid unless force_refresh is set.
        stub.route("/cgi-bin/stable_token", (q, body) -> stub.token(body.get("appid"), body.get("secret")));
        stub.route("/cgi-bin/token", (q, body) -> stub.token(q.get("appid"), q.get("secret")));
        stub.route("/cgi-bin/ticket/getticket", (q, body) -> stub.ticket(q.get("access_token")));
        stub.route("/sns/jscode2session", (q, body) -> stub.session(q.get("appid"), q.get("secret"), q.get("js_code")));
        stub.route("/wxa/business/getuserphonenumber", (q, body) -> stub.phone(q.get("access_token"), body.get("code")));
        stub.route("/wxa/getwxacodeunlimit", (q, body) -> stub.code(q.get("access_token"), body.get("scene"), body.get("page")));
        stub.route("/stub/logincode", (q, body) -> Map.of("code", stub.issueLoginCode(q.get("appid"), q.get("user"))));
        stub.route("/stub/phonecode", (q, body) -> Map.of("code", stub.issuePhoneCode(q.get("phone"))));
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The login code that wx.login() hands to the mini program of app appid for this user.
     */
    public String issueLoginCode(String appid, String user) {
        String code = random();
        loginCodes.put(code, new LoginCode(appid, user));
        return code;
    }

    /**
     * The code that the phone number button hands to a mini program for this number.
     */
    public String issuePhoneCode(String phone) {
        String code = random();
        phoneCodes.put(code, phone);
        return code;
    }

    /**
     * @return the error for an unknown app or a wrong secret, or null
     */
    private Object wrongApp(String appid, String secret) {
        String known = appid == null ? null : apps.getProperty(appid);
        if (known == null) {
            return error(40013, "invalid appid");
        }
        return known.equals(secret) ? null : error(40125, "invalid appsecret");
    }

    private Object token(String appid, String secret) {
        Object wrong = wrongApp(appid, secret);
        if (wrong != null) {
            return wrong;
        }
        String token = random() + random();
        // Earlier tokens stay valid until they expire here; WeChat makes an older token expire
        // shortly after a new one is issued.
        tokens.put(token, new Token(appid, System.currentTimeMillis() + EXPIRES_IN * 1000L));
        return Map.of("access_token", token, "expires_in", EXPIRES_IN);
    }

    /**
     * @return the app of a known token that has not expired, or null
     */
    private String appOf(String token) {
        Token known = token == null ? null : tokens.get(token);
        return known == null || known.expiresAt() < System.currentTimeMillis() ? null : known.appid();
    }

    private Object ticket(String token) {
        String appid = appOf(token);
        if (appid == null) {
            return invalidToken();
        }
        // One ticket per appid is kept for the life of the stub, although the answer claims
        // expires_in; WeChat's jsapi ticket expires after that time.
        String ticket = tickets.computeIfAbsent(appid, key -> random() + random());
        return Map.of("errcode", 0, "errmsg", "ok", "ticket", ticket, "expires_in", EXPIRES_IN);
    }

    private Object session(String appid, String secret, String code) {
        Object wrong = wrongApp(appid, secret);
        if (wrong != null) {
            return wrong;
        }
        LoginCode login = code == null ? null : loginCodes.remove(code);
        if (login == null || !login.appid().equals(appid)) {
            return error(40029, "invalid code");
        }
        String openid = openIds.computeIfAbsent(appid + "/" + login.user(), key -> "o" + random());
        // unionid is always returned here; WeChat returns it only when the app is bound to an Open
        // Platform account.
        String unionid = unionIds.computeIfAbsent(login.user(), key -> "u" + random());
        return Map.of("openid", openid, "unionid", unionid, "session_key", random());
    }

    private Object phone(String token, String code) {
        if (appOf(token) == null) {
            return invalidToken();
        }
        String phone = code == null ? null : phoneCodes.remove(code);
        if (phone == null) {
            return error(40029, "invalid code");
        }
        Map<String, String> phoneInfo = Map.of("phoneNumber", phone, "purePhoneNumber", phone, "countryCode", "86");
        return Map.of("errcode", 0, "errmsg", "ok", "phone_info", phoneInfo);
    }

    /**
     * @return a PNG of a QR code that holds page and scene
     */
    private Object code(String token, String scene, String page) throws WriterException, IOException {
        if (appOf(token) == null) {
            return invalidToken();
        }
        String content = (page == null ? "" : page) + "?scene=" + scene;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 430, 430), "png", png);
        return png.toByteArray();
    }

    private static Object invalidToken() {
        return error(40001, "invalid credential, access_token is invalid or not latest");
    }

    private static Map<String, Object> error(int errcode, String errmsg) {
        return Map.of("errcode", errcode, "errmsg", errmsg);
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private void route(String path, Route route) {
        server.createContext(path, exchange -> {
            try (exchange) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                Object answer = route.answer(query(exchange), body.length == 0 ? new HashMap<>()
                        : JSON.readValue(body, new TypeReference<Map<String, String>>() {
                        }));
                boolean image = answer instanceof byte[];
                byte[] out = image ? (byte[]) answer : JSON.writeValueAsBytes(answer);
                exchange.getResponseHeaders().set("Content-Type", image ? "image/png" : "application/json");
                exchange.sendResponseHeaders(200, out.length);
                exchange.getResponseBody().write(out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }
}
