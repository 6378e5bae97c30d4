/*
 * Runs SpanFilter in embedded Jetty on an ephemeral loopback port, behind an outer filter and in
 * front of a servlet that prints the current span's fields and the MDC values as one line of seven
 * words. get() sends headers with HttpURLConnection and splits that line, so tests can check the
 * trace and parent taken from the headers, the span id the filter creates, and the fallbacks for
 * missing or unparsable values. LEFT_AFTER shows whether the span and MDC were cleared, even when
 * the servlet throws. The last test calls the filter directly, with proxies, to cover requests
 * that are not HTTP.
 */
package com.beldero.core.trace.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.beldero.core.trace.Span;
import com.beldero.core.trace.SpanHolder;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Test;
import org.slf4j.MDC;

/** Runs {@link SpanFilter} in Jetty, behind an outer filter that records what is left on the thread after it. */
public class SpanFilterTest {

    /** What the outer filter saw once the request had passed through {@link SpanFilter}. */
    private static final AtomicReference<String> LEFT_AFTER = new AtomicReference<>();

    private Server server;

    private String base;

    @After
    public void stop() throws Exception {
        // Null when a test never called start, as in the direct-call test.
        if (server != null) {
            server.stop();
        }
    }

    private void start(final Map<String, String> initParameters) throws Exception {
        // Port 0 lets the system pick a free port; the chosen one is read back after start.
        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        final ServletContextHandler context = new ServletContextHandler();
        // Added first, so it wraps SpanFilter and runs its finally after SpanFilter has returned.
        context.addFilter(new FilterHolder(new Filter() {

            @Override
            public void init(final FilterConfig config) {
            }

            @Override
            public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
                    throws IOException, ServletException {
                try {
                    chain.doFilter(request, response);
                } finally {
                    // In finally so it records even when the servlet throws; concatenating a
                    // missing value gives the text "null".
                    LEFT_AFTER.set(SpanHolder.getCurrentSpan() + " " + MDC.get("traceId") + " " + MDC.get("spanId"));
                }
            }

            @Override
            public void destroy() {
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        // Jetty creates SpanFilter from its class and passes the map in as init parameters.
        context.addFilter(SpanFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST)).setInitParameters(initParameters);
        context.addServlet(new ServletHolder(new HttpServlet() {

            @Override
            protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
                    throws ServletException, IOException {
                // The bare "?fail" query is enough to make getParameter non-null; the exception
                // becomes a 500.
                if (request.getParameter("fail") != null) {
                    throw new ServletException("failed on purpose");
                }
                final Span span = SpanHolder.getCurrentSpan();
                // The word order here is the index order that get() documents.
                response.getWriter().print(span.getTraceId() + " " + span.getParentSpanId() + " " + span.getSpanId() + " "
                        + span.getSpanName() + " " + MDC.get("traceId") + " " + MDC.get("parentSpanId") + " " + MDC.get("spanId"));
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        // Reads back the port that was actually bound, from the first connector.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
    }

    /** @return trace id, parent span id, span id, span name, then the MDC's trace id, parent span id and span id */
    private String[] get(final String... headers) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(base).openConnection();
        // Arguments come in name and value pairs.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // getInputStream throws on an error status, which is why the failing case reads
        // getResponseCode instead.
        try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8")) {
            return body.nextLine().split(" ");
        }
    }

    @Test
    public void theRequestHeadersGiveTheTraceAndParentAndTheFilterMakesTheSpanId() throws Exception {
        start(Collections.singletonMap("spanName", "orders"));

        final String[] seen = get("X-Trace", "123", "X-Span", "456");

        assertEquals("123", seen[0]);
        assertEquals("456", seen[1]);
        // The filter makes a new span id rather than reusing the incoming one.
        assertNotEquals("456", seen[2]);
        assertEquals("orders", seen[3]);
        assertEquals("123 456 " + seen[2], seen[4] + " " + seen[5] + " " + seen[6]);
        // After SpanFilter returns, the span and all MDC ids are gone.
        assertEquals("null null null", LEFT_AFTER.get());
        // Each request gets a span id of its own.
        assertNotEquals(seen[2], get("X-Trace", "123")[2]);
    }

    @Test
    public void withoutHeadersTheTraceIsGeneratedAndTheParentIsZero() throws Exception {
        start(Collections.<String, String>emptyMap());

        final String[] first = get();
        final String[] second = get();

        // With no X-Span header, the parent is 0.
        assertEquals("0", first[1]);
        assertEquals(Thread.currentThread().getName(), first[3]);
        assertEquals(first[0], first[4]);
        // A generated trace id differs from one request to the next.
        assertNotEquals(first[0], second[0]);
    }

    @Test
    public void unparsableHeadersFallBack() throws Exception {
        start(Collections.<String, String>emptyMap());

        final String[] seen = get("X-Trace", "abc", "X-Span", "5x");

        // Throws unless the fallback trace id is numeric, so the value "abc" was not passed
        // through.
        Long.parseLong(seen[0]);
        // "5x" does not parse, so the parent falls back to 0.
        assertEquals("0", seen[1]);
    }

    @Test
    public void initParametersRenameTheHeaders() throws Exception {
        final Map<String, String> names = new HashMap<>();
        names.put("traceIdHeaderName", "Trace-Id");
        names.put("spanIdHeaderName", "Span-Id");
        start(names);

        // X-Trace is sent too, but once the names are changed it is ignored: the trace comes out
        // as 11, not 99.
        final String[] seen = get("Trace-Id", "11", "Span-Id", "22", "X-Trace", "99");

        assertEquals("11", seen[0]);
        assertEquals("22", seen[1]);
    }

    @Test
    public void theSpanAndMdcAreClearedEvenWhenTheChainThrows() throws Exception {
        start(Collections.<String, String>emptyMap());

        final HttpURLConnection connection = (HttpURLConnection) new URL(base + "?fail").openConnection();

        assertEquals(500, connection.getResponseCode());
        assertEquals("null null null", LEFT_AFTER.get());
    }

    @Test
    public void nonHttpRequestsPassThroughUntouched() throws Exception {
        final SpanFilter filter = new SpanFilter();
        // The proxy config returns null for every init parameter, so the filter runs with its
        // defaults.
        filter.init(proxy(FilterConfig.class));
        final AtomicReference<String> seen = new AtomicReference<>();

        // A plain ServletRequest proxy is not an HttpServletRequest, and that is the case this
        // test covers.
        filter.doFilter(proxy(ServletRequest.class), proxy(ServletResponse.class), new FilterChain() {

            @Override
            public void doFilter(final ServletRequest request, final ServletResponse response) {
                seen.set(SpanHolder.getCurrentSpan() + " " + MDC.get("traceId"));
            }
        });

        // No span or MDC trace id was set around the chain call.
        assertEquals("null null", seen.get());
        assertNull(SpanHolder.getCurrentSpan());
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(final Class<T> type) {
        // Every method returns null, so the proxy only suits methods that return void or an
        // object; a primitive return would fail on unboxing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (instance, method, arguments) -> null);
    }
}
