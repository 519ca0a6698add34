// Stand-in for the game's login server and the SDK's stats server (neither is here), also serving
// stubs/www as the game's pages. On 127.0.0.1 and a free port; prints each request.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class StubServer {

    public static final String LOGIN_PATH = "/Guopan/login";
    public static final String STATS_PATH = "/stats";

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = server.getAddress().getPort();
        server.createContext(LOGIN_PATH, exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            boolean signedIn = !query.getOrDefault("uid", "").isEmpty() && !query.getOrDefault("token", "").isEmpty();
            reply(exchange, 200, signedIn ? "{\"code\":0,\"data\":\"127.0.0.1:" + port + "/game/index.html\"}"
                    : "{\"code\":1,\"msg\":\"uid and token are required\"}");
        });
        server.createContext(STATS_PATH, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                JSONArray sessions = new JSONArray(body);
                for (int i = 0; i < sessions.length(); i++) {
                    System.out.println("[server] session " + sessions.get(i));
                }
                reply(exchange, 200, "{\"code\":0}");
            } catch (JSONException e) {
                reply(exchange, 400, "{\"code\":1,\"msg\":\"not a session batch\"}");
            }
        });
        server.createContext("/game/", exchange -> {
            File file = new File("stubs/www", exchange.getRequestURI().getPath());
            reply(exchange, file.isFile() ? 200 : 404, file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "");
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        System.out.println("[server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
