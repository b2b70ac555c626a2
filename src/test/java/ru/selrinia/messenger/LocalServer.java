/*
 * Runs an in-process HTTP or HTTPS server for the app tests that records every request and replies
 * through a swappable answer. The handler reads each request body in full, adds the request to the
 * shared requests list, and then hands the exchange to the current Answer; an Answer that throws
 * becomes a 500. Tests start a server with http() or site(), may install an answer, point the app
 * at url(), and poll with await until the app's background threads have made their calls. The
 * server is closed through try-with-resources.
 */
package ru.selrinia.messenger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Plays the servers: plain HTTP on a free loopback port, or the site's HTTPS on port 443 of this
 * machine, where the test JVM's hosts file sends chat.example and messenger.example.
 */
final class LocalServer implements AutoCloseable {

    /**
     * One received request as the handler recorded it; body holds every byte read before the
     * answer ran, so tests can inspect it after the exchange is closed.
     */
    static final class Request {
        final String method;
        final String path;
        final com.sun.net.httpserver.Headers headers;
        final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().toString();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    interface Answer {
        /** Writes the response; the default answer is 200 with an empty body. */
        void write(HttpExchange exchange) throws Exception;
    }

    /**
     * A copy-on-write list because server threads add to it while test threads iterate over it in
     * await, and each iteration walks a stable snapshot.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    /**
     * volatile so that an answer set by the test thread after the server has started is seen by
     * the server's handler threads.
     */
    private volatile Answer answer = exchange -> send(exchange, 200, new byte[0]);

    private LocalServer(HttpServer server) {
        this.server = server;
        // One root context catches every path, and the finally closes each exchange even when the
        // answer or the 500 reply fails.
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                requests.add(new Request(exchange, in.readAllBytes()));
                answer.write(exchange);
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    static LocalServer http() throws Exception {
        // Port 0 lets the OS pick a free port, and url() reads the chosen port back from the bound
        // address.
        return new LocalServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    static LocalServer site() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The trust store file named by the system property is also loaded as the server's key
        // store, so it must hold the private key for the certificate the server presents.
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // The fixed port 443 lets https URLs that name no port reach this server, which also means
        // only one site() server can be bound at a time.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return new LocalServer(server);
    }

    LocalServer answer(Answer answer) {
        this.answer = answer;
        return this;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws Exception {
        // A length of -1 tells HttpServer that no body follows, while 0 would start a chunked
        // body, so empty replies go out with -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits for the app's background threads to reach the server. */
    Request await(int count) throws InterruptedException {
        // Polls every 10 ms for up to 10 s and returns the count-th request in arrival order, so
        // await(1) returns the first one.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (requests.size() < count && System.nanoTime() < end) {
            Thread.sleep(10);
        }
        if (requests.size() < count) {
            throw new AssertionError("the server got " + requests.size() + " requests, not " + count);
        }
        return requests.get(count - 1);
    }

    Request await(java.util.function.Predicate<Request> match) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Rescans the whole list on each round, so a matching request that arrived before the call
        // is found at once, and the first match in arrival order wins.
        while (System.nanoTime() < end) {
            for (Request request : requests) {
                if (match.test(request)) {
                    return request;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no such request among " + requests.size());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
