/*
 * Stand-in for the sync server (http://sync.example/api/) that CloudSettings talks to; the real
 * one can't be had here. It keeps accounts and backups in memory and serves on 127.0.0.1:
 *
 *   java stubs/SyncServer.java PORT
 *
 * The app reaches it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so the addresses in the code stay as they are.
 *
 * GET  /api/user.php?name=&psw=   a new name makes the account: "2"; the right password "0"; another "1";
 *                                 an empty name or password makes none and gets another text
 * POST /api/update_v2.php         form name, psw, bookmark, settings, adrules, other: with the right
 *                                 password the four fields are stored (200), else 403
 * GET  /api/syns.php?name=&psw=   with the right password the stored fields as one form-encoded
 *                                 line ("" when nothing is stored), else 403
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SyncServer {
    private static final String[] FIELDS = {"bookmark", "settings", "adrules", "other"};

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> backups = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("sync server stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        SyncServer sync = new SyncServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/user.php", exchange -> sync.user(exchange));
        server.createContext("/api/update_v2.php", exchange -> sync.update(exchange));
        server.createContext("/api/syns.php", exchange -> sync.download(exchange));
        server.start();
        return server;
    }

    private void user(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String name = query.getOrDefault("name", "");
        String password = query.getOrDefault("psw", "");
        // No account is made without a name and a password
        if (name.isEmpty() || password.isEmpty()) {
            answer(exchange, 200, "name and password needed");
            return;
        }
        String known = passwords.putIfAbsent(name, password);
        answer(exchange, 200, known == null ? "2" : known.equals(password) ? "0" : "1");
    }

    private void update(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!authorized(form)) {
            answer(exchange, 403, "");
            return;
        }
        StringBuilder backup = new StringBuilder();
        for (String field : FIELDS) {
            backup.append(backup.length() == 0 ? "" : "&").append(field).append('=').append(form.getOrDefault(field, ""));
        }
        backups.put(form.get("name"), backup.toString());
        answer(exchange, 200, "");
    }

    private void download(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if (!authorized(query)) {
            answer(exchange, 403, "");
            return;
        }
        answer(exchange, 200, backups.getOrDefault(query.get("name"), ""));
    }

    private boolean authorized(Map<String, String> request) {
        String password = passwords.get(request.getOrDefault("name", ""));
        return password != null && password.equals(request.get("psw"));
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
