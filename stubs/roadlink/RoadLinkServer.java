/*
 * STAND-IN for the Road Link server, which can't be had here. It speaks the part of the Road Link
 * JSON protocol that the app's RoadLinkClient uses, over HTTP on a loopback port: POSTs to
 * /rl/json/<sessionId>/<companyId>/, every reply a JSON array. Login gets a fresh random Challenge
 * for a known user; Response logs the session in when it is MD5(MD5(password) + challenge) in
 * lowercase hex; ["!"] keeps a logged-in session alive; Pos is recorded (and printed) on a
 * logged-in session. Anything refused gets [["#"]] (log in again) or [[],1] (connection lost).
 *
 * Alone: java stubs/roadlink/RoadLinkServer.java <port> <username> <password>
 */
package roadlink;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoadLinkServer {
    private static final Pattern MEMBER = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");

    private final String username;
    private final String password;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Challenge handed out per session id; a session id is logged in once its answer was right. */
    private final Map<String, String> challenges = new HashMap<>();

    /** Session ids that logged in, in order. */
    public final List<String> loggedIn = Collections.synchronizedList(new ArrayList<>());
    /** Pos messages accepted from logged-in sessions, their members as text. */
    public final List<Map<String, String>> positions = Collections.synchronizedList(new ArrayList<>());
    /** Login messages received, accepted or not. */
    public final List<Map<String, String>> logins = Collections.synchronizedList(new ArrayList<>());

    public RoadLinkServer(int port, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rl/json/", this::handle);
    }

    public RoadLinkServer start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String sessionId = path.length > 3 ? path[3] : "";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String answer = answer(sessionId, body);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String sessionId, String body) {
        boolean session = loggedIn.contains(sessionId);
        if (body.replace(" ", "").equals("[\"!\"]")) {
            return session ? "[[\"!\"]]" : "[[],1]";
        }
        Map<String, String> message = parseObject(body);
        String id = message.getOrDefault("Id", "0");
        String type = message.getOrDefault("type", "");
        if (type.equals("Login")) {
            logins.add(message);
            if (!username.equals(message.get("Username"))) {
                return "[[\"#\"]]";
            }
            String challenge = Long.toHexString(random.nextLong());
            challenges.put(sessionId, challenge);
            return "[{\"type\":\"Challenge\",\"Id\":" + id + ",\"Challenge\":\"" + challenge + "\"}]";
        }
        if (type.equals("Response")) {
            String challenge = challenges.remove(sessionId);
            if (challenge == null || !md5(md5(password) + challenge).equals(message.get("Response"))) {
                return "[[\"#\"]]";
            }
            loggedIn.add(sessionId);
            return result(id);
        }
        if (type.equals("Pos") && session) {
            positions.add(message);
            System.out.println("Road Link stand-in: Pos " + message);
            return result(id);
        }
        return "[[],1]";
    }

    private static String result(String id) {
        return "[{\"type\":\"Result\",\"Id\":" + id + ",\"Success\":\"irSuccess\"}]";
    }

    /** The members of a flat JSON object, each value as text (strings unquoted). */
    static Map<String, String> parseObject(String json) {
        Map<String, String> members = new LinkedHashMap<>();
        Matcher matcher = MEMBER.matcher(json);
        while (matcher.find()) {
            String value = matcher.group(2);
            members.put(unescape(matcher.group(1)),
                    value.startsWith("\"") ? unescape(value.substring(1, value.length() - 1)) : value);
        }
        return members;
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 == text.length()) {
                out.append(c);
                continue;
            }
            char next = text.charAt(++i);
            switch (next) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(next);
            }
        }
        return out.toString();
    }

    static String md5(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        RoadLinkServer server = new RoadLinkServer(Integer.parseInt(args[0]), args[1], args[2]).start();
        System.out.println("Road Link stand-in listening on 127.0.0.1:" + server.port());
    }
}
