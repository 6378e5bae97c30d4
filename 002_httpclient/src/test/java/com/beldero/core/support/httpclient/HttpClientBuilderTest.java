/*
 * Checks each HttpClientBuilder setting by building a client, sending a GET to a loopback
 * LocalServer, and looking at what arrived there or which exception came back. The server keeps
 * every request it receives, and last() gives the most recent one, so a test can see the final hop
 * of a redirect chain. The proxy test starts a second LocalServer that plays the proxy. The last
 * test only reads the timeout getters and sends nothing.
 */
package com.beldero.core.support.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beldero.core.support.httpclient.LocalServer.Arrived;
import com.beldero.core.support.httpclient.LocalServer.Reply;

import java.io.IOException;
import java.net.BindException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;

public class HttpClientBuilderTest {

    /** Answers /redirect/N with a redirect to /redirect/N-1, /cookie with a cookie, /slow after a second, all else with "ok". */
    private final LocalServer server = new LocalServer(request -> {
        // For a direct request the target is just the path and query.
        final String path = request.uri;
        if (path.startsWith("/redirect/") && !path.equals("/redirect/0")) {
            // substring(10) skips "/redirect/", so /redirect/2 points to /redirect/1, then
            // /redirect/0, which falls through to 200.
            return new Reply(302, null, "Location", "/redirect/" + (Integer.parseInt(path.substring(10)) - 1));
        } else if (path.equals("/cookie")) {
            return new Reply(200, "ok", "Set-Cookie", "session=abc");
        } else if (path.equals("/slow")) {
            // Longer than the 200 ms socket timeout used below.
            Thread.sleep(1000);
        }
        return new Reply(200, "ok");
    });

    /**
     * Declared only because the server field's initializer can throw IOException.
     */
    public HttpClientBuilderTest() throws IOException {
    }

    @After
    public void stop() {
        // Each test gets a new server on a new ephemeral port, so requests from one test never
        // show up in another.
        server.close();
    }

    private HttpResponse execute(final HttpClient client, final String path) throws IOException {
        final HttpResponse response = client.execute(new HttpGet(server.url(path)));
        // Consuming the entity hands the connection back to the pool; without it, a pool of one
        // connection would block the next request.
        EntityUtils.consume(response.getEntity());
        return response;
    }

    private Arrived send(final HttpClient client, final String path) throws IOException {
        execute(client, path);
        // The handler records the request before it answers, so by the time execute returns the
        // request is already in the list.
        return server.last();
    }

    @Test
    public void buildGivesAClientThatSendsTheUserAgentClosesConnectionsAndAsksForCompression() throws IOException {
        final Arrived arrived = send(new HttpClientBuilder().build(), "/");

        assertEquals("Beldero Apache-HttpClient", arrived.header("User-Agent"));
        // Lower-cased so that a differently cased value also matches.
        assertEquals("close", arrived.header("Connection").toLowerCase());
        assertEquals("gzip,deflate", arrived.header("Accept-Encoding"));
        // setUserAgent replaces the default agent rather than adding to it.
        assertEquals("tester/1", send(new HttpClientBuilder().setUserAgent("tester/1").build(), "/").header("User-Agent"));
    }

    @Test
    public void connectionsStayOpenWhenCloseAfterResponseIsOff() throws IOException {
        final Arrived arrived = send(new HttpClientBuilder().setConnectionClosedAfterResponse(false).build(), "/");

        assertNotEquals("close", arrived.header("Connection").toLowerCase());
    }

    @Test
    public void compressionCanBeTurnedOff() throws IOException {
        assertNull(send(new HttpClientBuilder().setContentCompressionEnabled(false).build(), "/").header("Accept-Encoding"));
    }

    @Test
    public void redirectsAreFollowedUpToTheMaximumOrNotAtAll() throws IOException {
        // The default client follows both hops of /redirect/2 and ends on the 200.
        assertEquals(200, execute(new HttpClientBuilder().build(), "/redirect/2").getStatusLine().getStatusCode());
        assertEquals("/redirect/0", server.last().uri);

        // With following off, the first 302 is returned as it is.
        assertEquals(302, execute(new HttpClientBuilder().setFollowRedirects(false).build(), "/redirect/2").getStatusLine()
                .getStatusCode());
        try {
            // The first redirect, to /redirect/1, is followed; the second one goes past the
            // maximum of 1.
            execute(new HttpClientBuilder().setMaxRedirects(1).build(), "/redirect/2");
            fail("a second redirect is past the maximum");
        } catch (final ClientProtocolException expected) {
            assertEquals("/redirect/1", server.last().uri);
        }
    }

    @Test
    public void cookiesAreOffByDefaultAndKeptInTheGivenOrANewStoreWhenOn() throws IOException {
        final HttpClient withoutCookies = new HttpClientBuilder().build();
        send(withoutCookies, "/cookie");
        assertNull(send(withoutCookies, "/").header("Cookie"));

        final HttpClient withNewStore = new HttpClientBuilder().setCookiesEnabled(true).build();
        send(withNewStore, "/cookie");
        assertEquals("session=abc", send(withNewStore, "/").header("Cookie"));

        final CookieStore store = new BasicCookieStore();
        // A store given while cookies are still off stays empty, so withCookieStore alone does not
        // turn cookies on.
        send(new HttpClientBuilder().withCookieStore(store).build(), "/cookie");
        assertTrue(store.getCookies().isEmpty());
        send(new HttpClientBuilder().setCookiesEnabled(true).withCookieStore(store).build(), "/cookie");
        assertEquals("abc", store.getCookies().get(0).getValue());
    }

    @Test(expected = SocketTimeoutException.class)
    public void aSlowAnswerPassesTheSocketTimeout() throws IOException {
        send(new HttpClientBuilder().setSocketTimeout(200).build(), "/slow");
    }

    @Test
    public void aConnectionLeasePastTheMaximumWaitsForTheConnectionTimeout() throws IOException {
        // A pool of one connection, with a 200 ms limit on waiting for it.
        final HttpClient client = new HttpClientBuilder().setMaxConnections(1).setConnectionTimeout(200).build();
        // The entity is left unread so that the only connection stays leased.
        final HttpResponse held = client.execute(new HttpGet(server.url("/")));
        try {
            // The lease waits the connection timeout and then fails, instead of blocking forever.
            client.execute(new HttpGet(server.url("/")));
            fail("the only connection is held");
        } catch (final ConnectionPoolTimeoutException expected) {
            EntityUtils.consume(held.getEntity());
        }
        // Once the held entity is consumed, the connection is free for the next request.
        assertEquals(200, execute(client, "/").getStatusLine().getStatusCode());
    }

    @Test
    public void theSourceAddressIsBound() throws IOException {
        assertEquals(200, execute(new HttpClientBuilder().setSourceAddress("127.0.0.1").build(), "/").getStatusLine().getStatusCode());
        try {
            execute(new HttpClientBuilder().setSourceAddress("192.0.2.1").build(), "/");
            fail("an address of no local interface can not be bound");
        } catch (final BindException expected) {
            // refused
        }
        try {
            // The setter rejects the name straight away, before build; the .invalid top-level
            // domain never resolves.
            new HttpClientBuilder().setSourceAddress("no-such-host.invalid");
            fail("an unknown host is no source address");
        } catch (final IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void theProxyGetsTheCredentialsAndTheTargetDoesNot() throws IOException {
        final String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
        // Answers 407 with a Basic challenge until the right Proxy-Authorization arrives, so the
        // client has to retry with credentials.
        try (LocalServer proxy = new LocalServer(request -> {
            if (!expected.equals(request.header("Proxy-Authorization"))) {
                return new Reply(407, null, "Proxy-Authenticate", "Basic realm=\"proxy\"");
            }
            // A 401 from the target shows whether the proxy credentials also leak to the target.
            if (request.uri.endsWith("/private")) {
                return new Reply(401, null, "WWW-Authenticate", "Basic realm=\"target\"");
            }
            return new Reply(200, "ok");
        })) {
            final HttpClient client = new HttpClientBuilder().setConnectionProxyHost("127.0.0.1").setConnectionProxyPort(proxy.port())
                    .setConnectionProxyUsername("user").setConnectionProxyPassword("secret").build();

            // The target.test host is never resolved by the client; the request goes to the proxy
            // with an absolute URI.
            assertEquals(200, client.execute(new HttpGet("http://target.test/public")).getStatusLine().getStatusCode());
            assertEquals("http://target.test/public", proxy.last().uri);
            // The first attempt carried no proxy credentials; they were sent only after the 407
            // challenge.
            assertNull(proxy.arrived.get(0).header("Proxy-Authorization"));

            assertEquals(401, client.execute(new HttpGet("http://target.test/private")).getStatusLine().getStatusCode());
            // The target's challenge gets no answer, because only proxy credentials were
            // configured.
            assertNull(proxy.last().header("Authorization"));
        }
    }

    @Test
    public void interceptorsRunInTheOrderAddedWithoutNullsOrRepeats() throws IOException {
        final HttpRequestInterceptor first = (request, context) -> request.addHeader("X-Order", "first");
        final HttpRequestInterceptor second = (request, context) -> request.addHeader("X-Order", "second");
        final HttpClient client = new HttpClientBuilder().addRequestInterceptor(first).addRequestInterceptor(null)
                .addRequestInterceptor(second).addRequestInterceptor(first).build();

        // headers.get returns every value; the repeated first and the null add nothing, leaving
        // two values in the order they were added.
        assertEquals(Arrays.asList("first", "second"), send(client, "/").headers.get("X-Order"));
    }

    @Test
    public void timeUnitsAreConvertedToMillisecondsAndCapped() {
        final HttpClientBuilder builder = new HttpClientBuilder();

        // 30 s gives 30000 ms and 2 min gives 120000 ms.
        builder.setSocketTimeoutByTimeUnit(30, TimeUnit.SECONDS).setConnectionTimeoutByTimeUnit(2, TimeUnit.MINUTES);
        assertEquals(30000, builder.getSocketTimeout());
        assertEquals(120000, builder.getConnectionTimeout());

        // 30 days is 2,592,000,000 ms, which is more than Integer.MAX_VALUE and so is capped; 999
        // µs truncates to 0 ms.
        builder.setSocketTimeoutByTimeUnit(30, TimeUnit.DAYS).setConnectionTimeoutByTimeUnit(999, TimeUnit.MICROSECONDS);
        assertEquals(Integer.MAX_VALUE, builder.getSocketTimeout());
        assertEquals(0, builder.getConnectionTimeout());
        // A negative value passes through unchanged rather than being capped.
        assertEquals(-5, builder.setSocketTimeoutByTimeUnit(-5, TimeUnit.MILLISECONDS).getSocketTimeout());
    }
}
