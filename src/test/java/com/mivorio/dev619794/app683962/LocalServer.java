/*
 * Runs an HTTP server on the loopback address at a port the system picks, with fixed replies
 * registered per path. Each handler counts hits per path, records the Accept header, waits the
 * given delay, then sends the type, status and body. Handlers run on the server's threads while
 * tests read the counts and header from their own thread, hence the concurrent map and volatile
 * field. Call close() after each test to free the port.
 */
package com.mivorio.dev619794.app683962;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on 127.0.0.1 that the test starts, answering each path it is given.
 */
final class LocalServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /** The Accept header of the latest request. */
    volatile String accept;

    LocalServer() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back from the bound
        // address; backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    LocalServer serve(String path, int status, String type, byte[] body, long delayMillis) {
        server.createContext(path, exchange -> {
            // Counted before the delay, so a test can see a request has arrived while its reply is
            // still held back.
            hits.merge(path, 1, Integer::sum);
            accept = exchange.getRequestHeaders().getFirst("Accept");
            try {
                // An interrupt cuts the delay short but the reply is still sent, with the
                // interrupt flag restored.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().add("Content-Type", type);
            // The body length is sent as the content length before any byte of the body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException e) {
                // The client went away, as a cancelled request does.
            }
        });
        return this;
    }

    /**
     * Shorthand for an immediate 200 reply with a UTF-8 text body.
     */
    LocalServer serve(String path, String type, String body) {
        return serve(path, 200, type, body.getBytes(StandardCharsets.UTF_8), 0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for running exchanges to finish.
        server.stop(0);
    }
}
