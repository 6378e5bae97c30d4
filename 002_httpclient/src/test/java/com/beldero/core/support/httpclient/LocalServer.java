package com.beldero.core.support.httpclient;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** An HTTP server on the loopback address for tests: it keeps every request that arrives and answers it through a handler. */
public final class LocalServer implements AutoCloseable {

    /** A request as it arrived. */
    public static final class Arrived {

        public final String method;

        /** The request target: path and query, or the absolute URI of a request sent to a proxy. */
        public final String uri;

        public final Headers headers;

        public final String body;

        Arrived(final String arrivedMethod, final String arrivedUri, final Headers arrivedHeaders, final String arrivedBody) {
            method = arrivedMethod;
            uri = arrivedUri;
            headers = arrivedHeaders;
            body = arrivedBody;
        }

        /** @return the only value of the header, or null when it did not arrive */
        public String header(final String name) {
            final List<String> values = headers.get(name);
            if (values != null && values.size() > 1) {
                throw new AssertionError(name + " arrived more than once: " + values);
            }
            return values == null ? null : values.get(0);
        }
    }

    /** An answer: a status, a body (null for none) and header names and values. */
    public static final class Reply {

        final int status;

        final String body;

        final String[] headers;

        public Reply(final int replyStatus, final String replyBody, final String... replyHeaders) {
            status = replyStatus;
            body = replyBody;
            headers = replyHeaders;
        }
    }

    /** Answers the requests. */
    public interface Handler {

        Reply answer(Arrived request) throws Exception;
    }

    /** Every request that arrived, oldest first. */
    public final List<Arrived> arrived = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public LocalServer(final Handler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> answer(handler, exchange));
        server.setExecutor(executor);
        server.start();
    }

    private void answer(final Handler handler, final HttpExchange exchange) throws IOException {
        try {
            final Arrived request = new Arrived(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders(), read(exchange.getRequestBody()));
            arrived.add(request);
            final Reply reply = handler.answer(request);
            for (int i = 0; i < reply.headers.length; i += 2) {
                exchange.getResponseHeaders().add(reply.headers[i], reply.headers[i + 1]);
            }
            final byte[] body = reply.body == null ? null : reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply.status, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            }
        } catch (final Exception e) {
            exchange.sendResponseHeaders(599, -1);
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private static String read(final InputStream input) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n = input.read(buffer); n >= 0; n = input.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** @return the URL of the path on this server */
    public String url(final String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** @return the request that arrived last */
    public Arrived last() {
        return arrived.get(arrived.size() - 1);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }
}
