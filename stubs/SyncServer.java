/*
 * Stand-in for the sync server (https://sync.example/api/) that CloudSettings talks to; the real
 * one can't be had here. It keeps accounts and backups in memory and serves HTTPS on 127.0.0.1,
 * with a certificate for sync.example that the JDK's keytool makes at start:
 *
 *   java stubs/SyncServer.java PORT
 *
 * The app reaches it through the JVM's proxy setting (-Dhttps.proxyHost=127.0.0.1
 * -Dhttps.proxyPort=PORT): PORT answers the proxy's CONNECT and passes the bytes on to the HTTPS
 * server, so the addresses in the code stay as they are. Start prints the trust store options.
 *
 * POST /api/user.php        form name, psw: a new name makes the account: "2"; the right password "0";
 *                           another "1"; an empty name or password makes none and gets another text
 * POST /api/update_v2.php   form name, psw, bookmark, settings, adrules, other: with the right
 *                           password the four fields are stored (200), else 403
 * POST /api/syns.php        form name, psw: with the right password the stored fields as one
 *                           form-encoded line ("" when nothing is stored), else 403
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SyncServer {
    private static final String[] FIELDS = {"bookmark", "settings", "adrules", "other"};
    private static final String STORE_PASSWORD = "stand-in";
    private static File keyStore;
    private static SSLContext context;

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> backups = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        ServerSocket server = start(Integer.parseInt(args[0]));
        System.out.println("sync server stand-in on 127.0.0.1:" + server.getLocalPort() + "; the app trusts it with"
                + " -Djavax.net.ssl.trustStore=" + keyStore + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
    }

    /** The proxy's port; closing it stops the HTTPS server too. */
    public static ServerSocket start(int port) throws Exception {
        SyncServer sync = new SyncServer();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context()));
        https.createContext("/api/user.php", exchange -> sync.user(exchange));
        https.createContext("/api/update_v2.php", exchange -> sync.update(exchange));
        https.createContext("/api/syns.php", exchange -> sync.download(exchange));
        https.start();
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()) {
            @Override
            public void close() throws IOException {
                super.close();
                https.stop(0);
            }
        };
        Thread accepting = new Thread(() -> {
            try {
                while (true) tunnel(proxy.accept(), https.getAddress());
            } catch (IOException closed) {
                // stopped
            }
        });
        accepting.setDaemon(true);
        accepting.start();
        return proxy;
    }

    /** A self-signed certificate for sync.example, made once a JVM; it also serves as trust. */
    public static synchronized SSLContext context() throws Exception {
        if (context == null) {
            File file = File.createTempFile("sync-stand-in", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD,
                    "-alias", "sync", "-keyalg", "RSA", "-dname", "CN=sync.example", "-ext", "san=dns:sync.example",
                    "-validity", "30").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) throw new IOException("keytool could not make the certificate");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, STORE_PASSWORD.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext made = SSLContext.getInstance("TLS");
            made.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            keyStore = file;
            context = made;
        }
        return context;
    }

    /** Answers the proxy's CONNECT, then passes the bytes both ways until one side closes. */
    private static void tunnel(Socket client, InetSocketAddress target) {
        new Thread(() -> {
            try (client; Socket server = new Socket(target.getAddress(), target.getPort())) {
                InputStream in = client.getInputStream();
                // The request and its headers end at an empty line
                String end = "\r\n\r\n";
                for (int matched = 0; matched < end.length(); ) {
                    int c = in.read();
                    if (c < 0) return;
                    matched = c == end.charAt(matched) ? matched + 1 : c == '\r' ? 1 : 0;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                new Thread(() -> pipe(server, client)).start();
                pipe(client, server);
            } catch (IOException e) {
                // the app went away before its tunnel was made
            }
        }).start();
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException closed) {
            // the other side went away
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void user(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String name = form.getOrDefault("name", "");
        String password = form.getOrDefault("psw", "");
        // No account is made without a name and a password
        if (name.isEmpty() || password.isEmpty()) {
            answer(exchange, 200, "name and password needed");
            return;
        }
        String known = passwords.putIfAbsent(name, password);
        answer(exchange, 200, known == null ? "2" : known.equals(password) ? "0" : "1");
    }

    private void update(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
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
        Map<String, String> form = form(exchange);
        if (!authorized(form)) {
            answer(exchange, 403, "");
            return;
        }
        answer(exchange, 200, backups.getOrDefault(form.get("name"), ""));
    }

    private boolean authorized(Map<String, String> request) {
        String password = passwords.get(request.getOrDefault("name", ""));
        return password != null && password.equals(request.get("psw"));
    }

    /** The form in the request's body; the address carries none. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> values = new HashMap<>();
        if (text.isEmpty()) return values;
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
