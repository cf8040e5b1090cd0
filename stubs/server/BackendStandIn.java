// Stand-in for the app's own backend, which can't be had here: a small HTTP server on 127.0.0.1
// (JDK only; run it with `java stubs/server/BackendStandIn.java [port] [config.json]`). It serves
// the two calls that the start and the sign-in make: the site config, sent Base64-encoded in
// `resultValue` to a request that carries the app secret, and the account login, which answers a
// token made for the posted account.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

public class BackendStandIn {
    static final String APP_SECRET = "torbedex-app";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path configFile = Path.of(args.length > 1 ? args[1] : "stubs/config.json");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/site/config", exchange -> {
            if (!APP_SECRET.equals(exchange.getRequestHeaders().getFirst("App-Secret"))) {
                send(exchange, 403, "{\"error\":{\"code\":\"APP_SECRET\",\"message\":\"unknown app\"}}");
                return;
            }
            String config = Base64.getEncoder().encodeToString(Files.readAllBytes(configFile));
            send(exchange, 200, "{\"resultValue\":\"" + config + "\"}");
        });
        server.createContext("/api/account/login", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"error\":{\"code\":\"METHOD\",\"message\":\"POST only\"}}");
                return;
            }
            byte[] account = exchange.getRequestBody().readAllBytes();
            send(exchange, 200, "{\"token\":\"" + token(account) + "\"}");
        });
        server.start();
        System.out.println("backend stand-in on http://127.0.0.1:" + port + "/");
    }

    // A token bound to the posted account: the first 16 bytes of its SHA-256, in hex.
    static String token(byte[] account) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(account);
            return HexFormat.of().formatHex(digest, 0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
