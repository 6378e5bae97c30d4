/*
 * Checks when the client's local cache, set through the factory's CacheSpec, answers a get itself
 * and when it sends a request, by counting the requests the local server records. Each test
 * instance starts its own server and adds three notes, whose titles are 3, 3 and 16 characters
 * long. The factory creates its client at the first call and keeps it, so a cache spec given then
 * stays for the rest of the test. The expiry tests sleep between gets, so their results rest on
 * the 500 ms expiration against those pauses.
 */
package com.beldero.core.http.service.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import static com.beldero.core.http.service.client.Notes.settled;

import com.beldero.core.http.service.client.Notes.Note;
import com.beldero.core.http.service.client.Notes.NoteClient;
import com.beldero.core.http.service.client.Notes.NoteClientFactory;
import com.beldero.core.http.service.client.Notes.NoteService;
import com.beldero.core.support.constraint.ConstraintViolationException;
import com.beldero.core.support.httpclient.LocalServer;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.Weigher;
import com.google.common.util.concurrent.Futures;

import java.io.IOException;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.junit.After;
import org.junit.Test;

/** The local cache of a client, as its {@link CacheSpec} sets it up. */
public class CacheTest {

    private final LocalServer server = new LocalServer(new NoteService());

    private final NoteClientFactory factory = new NoteClientFactory(server.url(""));

    private final HttpContext context = new BasicHttpContext();

    /**
     * Adds the notes through a separate factory with no cache spec. JUnit builds a new instance
     * for each test, so every test starts with a fresh server holding these notes, and requestsFor
     * counts only the difference in requests, which leaves these adds out.
     */
    public CacheTest() throws IOException {
        final NoteClient adder = new NoteClientFactory(server.url("")).create();
        for (final String title : new String[] {"one", "two", "three long title"}) {
            adder.add(new Note(null, null, title, "a"), context).checkedGet();
        }
    }

    /**
     * Runs after each test to close the server this instance started.
     */
    @After
    public void stop() {
        server.close();
    }

    /**
     * @param spec the cache spec, which only counts before the first call: that call creates the client, once
     * @return how many requests the gets of the ids, one after the other, sent
     */
    private int requestsFor(final CacheSpec spec, final String... ids) throws InterruptedException {
        if (spec != null) {
            factory.setCacheSpec(spec);
        }
        // Counting from here leaves out the constructor's adds and any earlier calls made in the
        // same test.
        final int before = server.arrived.size();
        for (final String id : ids) {
            // create gives back the same client each time, so every get in a test shares one
            // cache.
            settled(factory.create().get(id, context));
        }
        return server.arrived.size() - before;
    }

    @Test
    public void withoutASpecNothingIsCached() throws InterruptedException {
        // With no spec, both gets of the same id reach the server.
        assertEquals(2, requestsFor(null, "1", "1"));
    }

    @Test
    public void theElementLimitEvictsTheOldest() throws InterruptedException {
        // With room for one entry: 1 misses, 1 hits, 2 misses and evicts 1, 2 hits, then 1 misses
        // again, making 3 requests.
        assertEquals(3, requestsFor(CacheSpec.builder().maxElements(1).build(), "1", "1", "2", "2", "1"));
    }

    @Test
    public void theWeightLimitCountsTheWeigher() throws InterruptedException {
        final Weigher<String, Note> byTitle = (key, note) -> note.title.length();

        // Titles weigh 3, 3 and 16. Notes 1 and 2 fit in 6 of the 10, so their second gets are
        // hits. Note 3 alone weighs more than 10 and is not kept, so both of its gets go out: 2 +
        // 2 = 4.
        assertEquals(4, requestsFor(CacheSpec.builder().maxWeight(10, byTitle).build(), "1", "2", "1", "2", "3", "3"));
    }

    @Test
    public void entriesExpireAfterWrite() throws InterruptedException {
        assertEquals(1, requestsFor(CacheSpec.builder().maxElements(10).expiration(500, CacheSpec.ExpirationMode.AFTER_WRITE).build(), "1"));
        // At 300 ms the entry is within its 500 ms, so it is a hit. At 600 ms it has expired,
        // counted from the write even though it was read, so one request goes out.
        Thread.sleep(300);
        assertEquals(0, requestsFor(null, "1"));
        Thread.sleep(300);
        assertEquals(1, requestsFor(null, "1"));
    }

    @Test
    public void entriesExpireAfterAccess() throws InterruptedException {
        assertEquals(1, requestsFor(CacheSpec.builder().maxElements(10).expiration(500, CacheSpec.ExpirationMode.AFTER_ACCESS).build(), "1"));
        // The read at 300 ms restarts the 500 ms clock, so the read at 600 ms still hits. Only
        // after 700 ms without access does the entry expire.
        Thread.sleep(300);
        assertEquals(0, requestsFor(null, "1"));
        Thread.sleep(300);
        assertEquals(0, requestsFor(null, "1"));
        Thread.sleep(700);
        assertEquals(1, requestsFor(null, "1"));
    }

    @Test
    public void negativeLimitsAreRefused() {
        // Each limit is checked when its builder method runs, before build, and fails with exactly
        // these messages; the negative weight is refused even with a null weigher.
        try {
            CacheSpec.builder().maxElements(-1);
            fail("a negative element limit");
        } catch (final ConstraintViolationException expected) {
            assertEquals("Max elements cannot be negative.", expected.getMessage());
        }
        try {
            CacheSpec.builder().maxWeight(-1, null);
            fail("a negative weight limit");
        } catch (final ConstraintViolationException expected) {
            assertEquals("Max weight cannot be negative.", expected.getMessage());
        }
    }

    @Test
    public void cachingFutureCallbackPutsSuccessfulNonNullResults() {
        final Cache<String, Object> cache = CacheBuilder.newBuilder().build();

        // These futures are already complete, so each callback runs inside addCallback and the
        // cache can be checked straight after.
        Futures.addCallback(Futures.immediateFuture("found"), new CachingFutureCallback<String>(cache, "hit"));
        Futures.addCallback(Futures.<String>immediateFuture(null), new CachingFutureCallback<String>(cache, "empty"));
        Futures.addCallback(Futures.<String>immediateFailedFuture(new IOException()), new CachingFutureCallback<String>(cache, "failed"));

        // Only the successful non-null result is stored; the null result and the failure leave the
        // cache untouched.
        assertEquals("{hit=found}", cache.asMap().toString());
    }
}
