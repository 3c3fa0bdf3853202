package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's own web server, which can't be had here (not the real service).
 * It answers the two requests the app's code makes outside its WebView:
 *   POST /pushes/update/  token=...                   keeps the latest token per client (Cookie header)
 *   POST /ble_checker/    devices[i]=...&app_name=...  "match" when a posted address is registered for app_name
 * Registrations are "APP_NAME ADDRESS" lines, from the command line or stubs/ble_devices.txt.
 *
 * Run: java stubs/AppServer.java [port] ["HORENSO 00:11:22:33:44:55" ...]   (port 8080 by default)
 */
public class AppServer {
    /** Latest token per client; the key is the Cookie header the client sent ("" without one). */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> devices = new HashMap<>();
    private final HttpServer server;

    public AppServer(int port, List<String> registrations) throws IOException {
        for (String line : registrations) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2) {
                devices.computeIfAbsent(parts[0], k -> new HashSet<>()).add(parts[1].toUpperCase());
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pushes/update/", this::pushesUpdate);
        server.createContext("/ble_checker/", this::bleChecker);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void pushesUpdate(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        System.out.println("pushes/update: " + form + " cookie=" + cookie);
        if (form.containsKey("token")) {
            tokens.put(cookie == null ? "" : cookie, form.get("token"));
        }
        answer(exchange, "ok");
    }

    private void bleChecker(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        Set<String> registered = devices.getOrDefault(form.get("app_name"), Set.of());
        boolean match = false;
        for (int i = 0; form.containsKey("devices[" + i + "]"); i++) {
            match |= registered.contains(form.get("devices[" + i + "]").toUpperCase());
        }
        System.out.println("ble_checker: " + form + " -> " + (match ? "match" : "unmatch"));
        answer(exchange, match ? "match" : "unmatch");
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        List<String> registrations = new ArrayList<>(List.of(args).subList(Math.min(1, args.length), args.length));
        Path file = Path.of("stubs", "ble_devices.txt");
        if (registrations.isEmpty() && Files.exists(file)) {
            registrations.addAll(Files.readAllLines(file));
        }
        new AppServer(port, registrations);
        System.out.println("AppServer on http://127.0.0.1:" + port + " devices " + registrations);
    }
}
