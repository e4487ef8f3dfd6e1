/*
 * Stand-in for the app's push server: keeps the registration ids that the app posts to
 * /register and /unregister (form field regId). HTTP on localhost, JDK only.
 * Start: java stubs/server/PushServer.java [port]   (8765 by default)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {

    public final Set<String> ids = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/register", exchange -> answer(exchange, true));
        server.createContext("/unregister", exchange -> answer(exchange, false));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean register) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String regId = null;
        for (String pair : body.split("&")) {
            if (pair.startsWith("regId="))
                regId = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
        }
        int status = 400;
        if ("POST".equals(exchange.getRequestMethod()) && regId != null && !regId.isEmpty()) {
            if (register)
                ids.add(regId);
            else
                ids.remove(regId);
            System.out.println((register ? "registered " : "unregistered ") + regId);
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new PushServer(port);
        System.out.println("push server on http://localhost:" + port);
    }
}
