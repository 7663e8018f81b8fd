// Stand-in for the retail-login server (mainurl), which these machines lack; not the real server.
// Run alone: java stubs/RetailLoginServer.java <port> <users file>
// The users file holds one user a line: username password client retailer.
// Registered device ids are kept in memory. Requests may come through a proxy
// setting, with absolute URIs, so only the URI's path and query are matched.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RetailLoginServer {
    private final Map<String, String[]> users = new HashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Retail-login stand-in on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, String usersFile) throws IOException {
        RetailLoginServer stand = new RetailLoginServer();
        for (String line : Files.readAllLines(Paths.get(usersFile))) {
            String[] user = line.trim().split("\\s+");
            if (user.length == 4) {
                stand.users.put(user[0], user);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stand::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        String mad = query.getOrDefault("mad", "");
        String[] user = users.get(query.getOrDefault("uname", ""));
        boolean known = user != null && user[1].equals(query.get("pword"));
        switch (exchange.getRequestURI().getPath()) {
            case "/CheckForMACADD":
                answer(exchange, "text/xml", xml("OK", devices.getOrDefault(mad, "NA"), null, null));
                break;
            case "/RegisterDevice":
                if (known) {
                    devices.put(mad, LocalDate.now().toString());
                }
                answer(exchange, "text/xml", xml(known ? "DeviceRegistered" : "UserNotFound", null, null, null));
                break;
            case "/CheckDeviceLogin":
                boolean ok = known && devices.containsKey(mad);
                answer(exchange, "text/xml", ok ? xml("OK", null, user[2], user[3]) : xml("UserNotFound", null, null, null));
                break;
            case "/retapp.html":
                answer(exchange, "text/html", "<html><body><h1>Retailer app</h1><p>Client: " + query.get("cl")
                        + "</p><p>Retailer: " + query.get("ret") + "</p></body></html>");
                break;
            case "/":
                answer(exchange, "text/plain", "Retail-login stand-in home page\n");
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String xml(String status, String update, String client, String retailer) {
        return "<response><status>" + status + "</status>"
                + (update == null ? "" : "<update>" + update + "</update>")
                + (client == null ? "" : "<client>" + client + "</client>")
                + (retailer == null ? "" : "<retailer>" + retailer + "</retailer>")
                + "</response>";
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
