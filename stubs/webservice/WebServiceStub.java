/*
 * Stand-in for the company's web service (app/api/getUser.asp, getAccess.asp, removeToken.asp) and its mobile
 * web app (app/mobile/), which can't be had here. It serves the users in stubs/usuarios.tsv (user name, nombre,
 * tipo, MD5 of the password, photo file in stubs/) over HTTPS, with a certificate for service.example that
 * keytool makes in target/ and that the test JVM trusts. On 127.0.0.1 at the JVM's https.proxyPort it opens the
 * tunnels that the app asks its proxy for, so the app reaches it with the URLs in Constants left as they are.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class WebServiceStub {

    private static HttpsServer server;
    private static final Map<String, String[]> users = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    /** When a test sets it, getAccess.asp answers with this page, as the service does when it fails. */
    public static volatile String errorPage;

    public static synchronized void start() throws IOException, GeneralSecurityException, InterruptedException {
        if (server != null) {
            return;
        }
        for (String line : Files.readAllLines(new File("stubs/usuarios.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] user = line.split("\t");
            users.put(user[0], user);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(certificate()));
        server.createContext("/app/api/getUser.asp", exchange -> {
            String[] user = users.get(query(exchange).get("username"));
            send(exchange, "text/plain", user == null ? "0".getBytes(StandardCharsets.UTF_8)
                    : ("{\"username\":\"" + user[0] + "\",\"nombre\":\"" + user[1] + "\",\"tipo\":" + user[2]
                    + ",\"photopath\":\"https://" + exchange.getRequestHeaders().getFirst("Host") + "/app/fotos/"
                    + user[4] + "\"}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/app/api/getAccess.asp", exchange -> {
            Map<String, String> query = query(exchange);
            String[] user = users.get(query.get("username"));
            String answer = "2";
            if (user != null) {
                answer = user[3].equals(query.get("passex")) ? "1" : "0";
                if (answer.equals("1")) {
                    tokens.put(user[0], query.get("token"));
                }
            }
            send(exchange, "text/plain", (errorPage == null ? answer : errorPage).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/app/api/removeToken.asp", exchange -> {
            tokens.values().remove(query(exchange).get("token"));
            send(exchange, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/app/fotos/", exchange -> {
            String name = new File(exchange.getRequestURI().getPath()).getName();
            send(exchange, "image/png", Files.readAllBytes(new File("stubs", name).toPath()));
        });
        server.createContext("/app/mobile/", exchange -> {
            String[] user = users.get(query(exchange).get("username"));
            send(exchange, "text/html", ("<html><body><h1>ACME</h1><p>" + (user == null ? "Usuario no encontrado."
                    : "Bienvenido, " + user[1] + " (tipo " + user[2] + ").") + "</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        final ServerSocket proxy = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (true) {
                final Socket app = proxy.accept();
                daemon(() -> tunnel(app));
            }
        });
    }

    private static SSLContext certificate() throws IOException, GeneralSecurityException, InterruptedException {
        File file = new File("target/webservice.p12");
        char[] password = "webservice".toCharArray();
        if (!file.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-alias", "webservice", "-dname", "CN=service.example", "-ext", "SAN=dns:service.example",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(password)).inheritIO().start().waitFor();
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    /** Answers the app's CONNECT and then carries its TLS bytes to and from the server. */
    private static void tunnel(Socket app) throws IOException {
        try (Socket target = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = app.getInputStream();
            for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) != -1; ) {
                last = last << 8 | c;
            }
            app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> copy(app, target));
            copy(target, app);
        } finally {
            app.close();
        }
    }

    private static void copy(Socket from, Socket to) throws IOException {
        byte[] buffer = new byte[8192];
        InputStream in = from.getInputStream();
        for (int n; (n = in.read(buffer)) != -1; ) {
            to.getOutputStream().write(buffer, 0, n);
        }
        to.shutdownOutput();
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(final Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // the other side closed the connection
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                    URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return query;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
