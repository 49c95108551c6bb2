/*
 * Part of the small working replacements for the servers the program sends its telemetry to (an
 * OTLP/HTTP collector, a Prometheus remote-write endpoint, a Loki push endpoint), which no served
 * package provides. Not packed into the agent jar.
 */
package stubs.receivers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.xerial.snappy.Snappy;

/**
 * An HTTP server on the loopback address (a free port) taking POSTs at one path: each body is
 * decompressed as its Content-Encoding says, handed to {@link #decode(Map, byte[])} and kept with its
 * headers for the caller to read. A body that does not decode is answered with 400 and not kept.
 */
public abstract class HttpReceiver implements AutoCloseable {

    /**
     * One request as received: its headers (names lower-cased) and its decoded body.
     */
    public static final class Received<T> {
        private final Map<String, String> headers;
        private final T body;

        Received(Map<String, String> headers, T body) {
            this.headers = headers;
            this.body = body;
        }

        /**
         * @param name a header name, any case
         * @return the first value of the header, or null
         */
        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public T body() {
            return body;
        }
    }

    private final HttpServer server;
    private final String path;
    private final List<Received<Object>> received = new ArrayList<Received<Object>>();

    /**
     * Starts the server.
     *
     * @param path the path requests are posted to, e.g. "/v1/metrics"
     * @param status the status of the answer to a request that decodes
     */
    protected HttpReceiver(String path, final int status) throws IOException {
        this.path = path;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            try {
                handle(exchange, status);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    private void handle(HttpExchange exchange, int status) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        Map<String, String> headers = new TreeMap<String, String>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        Object body;
        try {
            body = decode(headers, decompress(headers.get("content-encoding"), readAll(exchange.getRequestBody())));
        } catch (Exception e) {
            byte[] message = String.valueOf(e).getBytes("UTF-8");
            exchange.sendResponseHeaders(400, message.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(message);
            }
            return;
        }
        synchronized (received) {
            received.add(new Received<Object>(headers, body));
            received.notifyAll();
        }
        exchange.sendResponseHeaders(status, status == 204 ? -1 : 0);
    }

    /**
     * @param headers the request headers, names lower-cased
     * @param body the body, decompressed
     * @return what the body holds
     */
    protected abstract Object decode(Map<String, String> headers, byte[] body) throws IOException;

    /**
     * @param encoding the Content-Encoding of the body (snappy, gzip or none)
     */
    protected byte[] decompress(String encoding, byte[] body) throws IOException {
        if (encoding == null || encoding.isEmpty() || "identity".equalsIgnoreCase(encoding)) {
            return body;
        }
        if ("snappy".equalsIgnoreCase(encoding)) {
            return Snappy.uncompress(body);
        }
        if ("gzip".equalsIgnoreCase(encoding)) {
            return readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        throw new IOException("Unsupported Content-Encoding " + encoding);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * @return the URL requests are to be posted to
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * @return the requests received so far, oldest first
     */
    @SuppressWarnings("unchecked")
    protected <T> List<Received<T>> requests() {
        synchronized (received) {
            return (List<Received<T>>) (List<?>) Collections.unmodifiableList(new ArrayList<Received<Object>>(received));
        }
    }

    /**
     * Waits until at least the given number of requests has been received, or the time is up.
     *
     * @return true if they were received
     */
    public boolean awaitRequests(int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (received.size() < count) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                received.wait(left);
            }
            return true;
        }
    }

    public void close() {
        server.stop(0);
    }
}
