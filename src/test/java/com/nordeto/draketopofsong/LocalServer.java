/*
 * Each serve call binds one path to a fixed body and content type on a loopback server listening
 * on a free port. url builds addresses from the port actually bound. Every handled request appends
 * its Accept header to accepts for the test to inspect.
 */
package com.nordeto.draketopofsong;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/** An HTTP server on 127.0.0.1 serving bytes a test made; it notes each request's Accept header. */
final class LocalServer {

    final HttpServer server;
    /**
     * Handlers run on the pool threads while the test thread reads, hence a thread-safe list; a
     * request without an Accept header is recorded as the string "null".
     */
    final List<String> accepts = new CopyOnWriteArrayList<>();

    LocalServer() throws IOException {
        // Port 0 lets the system pick any free port, so servers created side by side never clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        // A fixed formula, so a test can rebuild the expected body: i = 1 gives 31, i = 2 gives
        // 62, and larger values wrap modulo 256 when cast to byte.
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 31 + i / 251);
        return bytes;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String serve(String path, String type, byte[] body) {
        // HttpServer rejects a second context on the same path, so each path can be served only
        // once per server.
        server.createContext(path, exchange -> {
            accepts.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of 0 makes HttpServer use chunked encoding, so an empty body goes out
            // chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return url(path);
    }
}
