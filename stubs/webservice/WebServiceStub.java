/*
 * Stand-in for the company's web service (app/api/getUser.asp, getAccess.asp, removeToken.asp) and its mobile
 * web app (app/mobile/), which can't be had here. It serves the users in stubs/usuarios.tsv (user name, nombre,
 * tipo, MD5 of the password, photo file in stubs/) on 127.0.0.1 at the JVM's http.proxyPort, so the app reaches
 * it through its proxy setting with the URLs in Constants left as they are.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class WebServiceStub {

    private static HttpServer server;
    private static final Map<String, String[]> users = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        for (String line : Files.readAllLines(new File("stubs/usuarios.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] user = line.split("\t");
            users.put(user[0], user);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
        server.createContext("/app/api/getUser.asp", exchange -> {
            String[] user = users.get(query(exchange).get("username"));
            send(exchange, "text/plain", user == null ? "0".getBytes(StandardCharsets.UTF_8)
                    : ("{\"username\":\"" + user[0] + "\",\"nombre\":\"" + user[1] + "\",\"tipo\":" + user[2]
                    + ",\"photopath\":\"http://" + exchange.getRequestHeaders().getFirst("Host") + "/app/fotos/"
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
            send(exchange, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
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
