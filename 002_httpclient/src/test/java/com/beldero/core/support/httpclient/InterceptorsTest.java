/*
 * Checks the request interceptors that HttpClientBuilder can add: a bearer token read from a
 * supplier on every request, the current span's trace and span ids under default or chosen header
 * names, and realm and requestor headers taken from HttpContext attributes. Each request goes to a
 * loopback LocalServer through an explicit context, and the tests read the headers that arrived.
 */
package com.beldero.core.support.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.beldero.core.support.httpclient.LocalServer.Arrived;
import com.beldero.core.support.httpclient.LocalServer.Reply;
import com.beldero.core.trace.SpanHolder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;

public class InterceptorsTest {

    private final LocalServer server = new LocalServer(request -> new Reply(200, "ok"));

    public InterceptorsTest() throws IOException {
    }

    @After
    public void stop() {
        server.close();
        // The span is held per thread, and one test sets it on the test thread; clearing it keeps
        // it out of later tests.
        SpanHolder.clearCurrentSpan();
    }

    private Arrived send(final HttpClient client, final HttpContext context) throws IOException {
        // The context is passed to execute so the interceptors can read its attributes.
        EntityUtils.consume(client.execute(new HttpGet(server.url("/")), context).getEntity());
        return server.last();
    }

    @Test
    public void theTokenOfTheSupplierAtEachRequestIsSentAsBearer() throws IOException {
        // Each request takes the next value; the blank token and the null token are the cases that
        // send no header.
        final Iterator<String> tokens = Arrays.asList("t1", "t2", " ", null).iterator();
        final HttpClient client = new HttpClientBuilder().addAuthorizationTokenInterceptor(tokens::next).build();

        assertEquals("Bearer t1", send(client, new BasicHttpContext()).header("Authorization"));
        assertEquals("Bearer t2", send(client, new BasicHttpContext()).header("Authorization"));
        assertNull(send(client, new BasicHttpContext()).header("Authorization"));
        assertNull(send(client, new BasicHttpContext()).header("Authorization"));
    }

    @Test
    public void theCurrentSpanIsSentUnderTheGivenHeaderNames() throws IOException {
        // The default SpanInterceptor uses the X-Trace and X-Span names asserted below.
        final HttpClient client = new HttpClientBuilder().addRequestInterceptor(new SpanInterceptor()).build();
        // The span header name comes first and the trace header name second, as the assertions on
        // Span-Id and Trace-Id show.
        final HttpClient renamed = new HttpClientBuilder().addSpanInterceptor("Span-Id", "Trace-Id").build();

        // With no current span, neither header is sent.
        assertNull(send(client, new BasicHttpContext()).header("X-Trace"));

        // Trace id 5 and span id 6; execute runs on this thread, so the interceptor sees this
        // thread's span.
        SpanHolder.createSpan(5L, 6L, 0L, "test", 0L);
        final Arrived arrived = send(client, new BasicHttpContext());
        assertEquals("5", arrived.header("X-Trace"));
        assertEquals("6", arrived.header("X-Span"));
        final Arrived renamedArrived = send(renamed, new BasicHttpContext());
        assertEquals("5", renamedArrived.header("Trace-Id"));
        assertEquals("6", renamedArrived.header("Span-Id"));
        assertNull(renamedArrived.header("X-Trace"));
    }

    @Test
    public void realmAndRequestorAttributesOfTheContextAreSentAsHeaders() throws IOException {
        final HttpClient client = new HttpClientBuilder().addXRealmInterceptor().addXRequestorInterceptor()
                .addXRequestorApplicationInterceptor().build();
        final HttpContext context = new BasicHttpContext();
        // The realm is an Integer and arrives as the text "42".
        context.setAttribute("realmId", 42);
        context.setAttribute("requestor", "alice");
        context.setAttribute("requestor-app", "billing");

        final Arrived arrived = send(client, context);
        assertEquals("42", arrived.header("x-realm"));
        assertEquals("alice", arrived.header("x-requestor"));
        assertEquals("billing", arrived.header("x-requestor-app"));

        // With no attributes in the context, none of the three headers is sent.
        final Arrived without = send(client, new BasicHttpContext());
        assertNull(without.header("x-realm"));
        assertNull(without.header("x-requestor"));
        assertNull(without.header("x-requestor-app"));
    }
}
