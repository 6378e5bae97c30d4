/*
 * Drives a note client against a local server backed by a NoteService, checking the requests it
 * sends (method, URI, headers, body) and the results, caching and failures it gives back. Each
 * test has its own factory, whose create builds one client and hands it out again, and shares one
 * HttpContext across its calls. server.last() and server.arrived show what reached the server.
 * Failures are read through the failure helper as ServiceException subtypes, except where a call
 * refuses its input by throwing at once. After each test the server is closed and any current
 * trace span is cleared.
 */
package com.beldero.core.http.service.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static com.beldero.core.http.service.client.Notes.settled;

import com.beldero.core.http.service.client.Notes.Note;
import com.beldero.core.http.service.client.Notes.NoteClient;
import com.beldero.core.http.service.client.Notes.NoteClientBuilder;
import com.beldero.core.http.service.client.Notes.NoteClientFactory;
import com.beldero.core.http.service.client.Notes.NoteService;
import com.beldero.core.http.service.core.Page;
import com.beldero.core.http.service.core.ServiceException;
import com.beldero.core.http.service.core.SortCriteria;
import com.beldero.core.http.service.core.SortCriteria.Order;
import com.beldero.core.http.service.core.SortCriteria.SortField;
import com.beldero.core.support.constraint.ConstraintViolationException;
import com.beldero.core.support.httpclient.LocalServer;
import com.beldero.core.support.httpclient.LocalServer.Arrived;
import com.beldero.core.support.httpclient.LocalServer.Reply;
import com.beldero.core.trace.SpanHolder;
import com.damnhandy.uri.template.UriTemplate;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.CheckedFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.http.HttpException;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.junit.After;
import org.junit.Test;

public class NoteClientTest {

    /**
     * Kept in a field so tests can inspect the notes it stores or fix the reply it gives.
     */
    private final NoteService service = new NoteService();

    private final LocalServer server = new LocalServer(service);

    private final NoteClientFactory factory = new NoteClientFactory(server.url(""));

    private final HttpContext context = new BasicHttpContext();

    public NoteClientTest() throws IOException {
    }

    /**
     * Also clears any span a test made current, so it does not stay current for the next test.
     */
    @After
    public void stop() {
        server.close();
        SpanHolder.clearCurrentSpan();
    }

    /**
     * Adds a note through the factory's client and waits for the created note; its null id and
     * version are left for the service to assign.
     */
    private Note add(final String title, final String tag) {
        return factory.create().add(new Note(null, null, title, tag), context).checkedGet();
    }

    /**
     * Returns the ServiceException a future fails with, and fails the test with an AssertionError
     * when the future succeeds instead.
     */
    private static ServiceException failure(final CheckedFuture<?, ServiceException> future) {
        try {
            future.checkedGet();
        } catch (final ServiceException e) {
            return e;
        }
        throw new AssertionError("the request did not fail");
    }

    @Test
    public void createBuildsTheClientOnceWithTheSpanRealmRequestorAndAddedInterceptors() {
        final NoteClient client = factory.create();
        // A second create gives the very same client, so it is built only once.
        assertSame(client, factory.create());
        assertSame(factory, factory.factoryDuringBuild);

        // The current span's ids 5 and 6 go out as the X-Trace and X-Span headers.
        SpanHolder.createSpan(5L, 6L, 0L, "test", 0L);
        // Each context attribute goes out as its own header: realmId as x-realm, requestor as
        // x-requestor, requestor-app as x-requestor-app.
        context.setAttribute("realmId", "realm-1");
        context.setAttribute("requestor", "alice");
        context.setAttribute("requestor-app", "notes-app");
        client.get("1", context).checkedGet();

        final Arrived arrived = server.last();
        assertEquals("5 6", arrived.header("X-Trace") + " " + arrived.header("X-Span"));
        assertEquals("realm-1 alice notes-app",
                arrived.header("x-realm") + " " + arrived.header("x-requestor") + " " + arrived.header("x-requestor-app"));
        // The Authorization header and Connection: close are sent although this test sets neither.
        assertEquals("Bearer secret", arrived.header("Authorization"));
        assertEquals("close", arrived.header("Connection").toLowerCase());
    }

    @Test
    public void theFactoryOptionsReachTheHttpClient() throws IOException {
        // notes.test is never contacted: the proxy spec sends the request to the local server,
        // which receives the full target URL as the request URI.
        final NoteClientFactory throughProxy = new NoteClientFactory("http://notes.test");
        throughProxy.setConnectionCloseAfterResponseEnabled(false).setContentCompressionEnabled(false)
                .setHttpProxySpec(new HttpProxySpec("127.0.0.1", server.port(), null, null));

        throughProxy.create().get("1", new BasicHttpContext()).checkedGet();

        final Arrived arrived = server.last();
        assertEquals("http://notes.test/notes/1", arrived.uri);
        // With close-after-response off, no Connection: close is sent, and with compression off,
        // no Accept-Encoding header is sent.
        assertFalse("close".equalsIgnoreCase(arrived.header("Connection")));
        assertNull(arrived.header("Accept-Encoding"));

        // This server waits one second before its empty 204 reply; try-with-resources closes it
        // once the check is done.
        try (LocalServer slow = new LocalServer(request -> {
            Thread.sleep(1000);
            return new Reply(204, null);
        })) {
            final NoteClientFactory impatient = new NoteClientFactory(slow.url(""));
            // The 100 ms socket timeout runs out long before the reply comes, and the client
            // reports that as a ClientException.
            impatient.setSocketTimeout(100);
            assertTrue(failure(impatient.create().get("1", new BasicHttpContext())) instanceof ClientException);
        }
    }

    @Test
    public void getByIdReadsTheNoteAndCachesItUntilItIsPersistedOrDeleted() throws InterruptedException {
        factory.setCacheSpec(CacheSpec.builder().maxElements(10).build());
        add("first", "a");
        final NoteClient client = factory.create();

        final Note note = settled(client.get("1", context));
        assertEquals("1 1 first a", note.id + " " + note.version + " " + note.title + " " + note.tag);
        final Arrived arrived = server.last();
        assertEquals("GET /notes/1", arrived.method + " " + arrived.uri);
        assertEquals("application/vnd.note+json", arrived.header("Accept"));

        // The same instance comes back, and only two requests have arrived so far: the add's POST
        // and the first GET.
        assertSame(note, client.get("1", context).checkedGet());
        assertEquals(2, server.arrived.size());

        // After the persist, the next get fetches the new title, and after the delete a get gives
        // null, so neither answer comes from the stale cache entry.
        client.persist(new Note("1", 1L, "second", "a"), context).checkedGet();
        assertEquals("second", settled(client.get("1", context)).title);
        client.delete("1", context).checkedGet();
        assertNull(client.get("1", context).checkedGet());
    }

    @Test
    public void concurrentGetsEachExpandTheirOwnId() throws Exception {
        // Each request stops before it is sent, failing with the URI it was given.
        factory.interceptor = (request, httpContext) -> {
            throw new HttpException(request.getRequestLine().getUri());
        };
        final NoteClient client = factory.create();
        // Two threads each send 2000 gets of one id through the same client, then collect the URIs
        // their failures carry.
        final ExecutorService callers = Executors.newFixedThreadPool(2);
        try {
            final List<Future<Set<String>>> got = new ArrayList<>();
            for (final String id : new String[] {"1", "2"}) {
                got.add(callers.submit(() -> {
                    final List<CheckedFuture<Note, ServiceException>> gets = new ArrayList<>();
                    for (int i = 0; i < 2000; i++) {
                        gets.add(client.get(id, new BasicHttpContext()));
                    }
                    final Set<String> uris = new TreeSet<>();
                    for (final CheckedFuture<Note, ServiceException> get : gets) {
                        uris.add(failure(get).getMessage());
                    }
                    return uris;
                }));
            }
            // Each thread must see only its own id's URI; a set holding both would mean one
            // thread's request was expanded with the other thread's id.
            assertEquals("[/notes/1] [/notes/2]", got.get(0).get() + " " + got.get(1).get());
        } finally {
            callers.shutdown();
        }
    }

    @Test
    public void getOfAnIdTheServiceDoesNotHoldGivesNullAndCachesNothing() throws InterruptedException {
        // With caching on and no note stored, the get must give null and leave nothing in the
        // cache.
        factory.setCacheSpec(CacheSpec.builder().maxElements(10).build());
        final NoteClient client = factory.create();
        final List<LogRecord> callbackFailures = new CopyOnWriteArrayList<>();
        final Logger futureLog = Logger.getLogger(AbstractFuture.class.getName());
        // Collects every record logged to Guava's AbstractFuture logger while the get settles. The
        // handler is removed in finally because a logger is shared beyond this test.
        final Handler recorder = new Handler() {

            @Override
            public void publish(final LogRecord record) {
                callbackFailures.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        futureLog.addHandler(recorder);
        try {
            assertNull(settled(client.get("1", context)));
        } finally {
            futureLog.removeHandler(recorder);
        }
        // No record may have been logged during the null get.
        assertTrue(callbackFailures.isEmpty());
        // Once note 1 exists, the next get fetches it, which shows the null was not cached, and
        // the get after that is a hit: GET, POST and GET make 3 requests.
        add("later", "a");
        assertEquals("later", settled(client.get("1", context)).title);
        client.get("1", context).checkedGet();
        assertEquals(3, server.arrived.size());
    }

    @Test
    public void getOfAVersionedNoteSendsItsETagAsIfNoneMatchAndKeepsItWhenNotModified() {
        final Note added = add("first", "a");
        final NoteClient client = factory.create();

        // The note's version 1 is sent as the weak ETag W/1; the service's not-modified answer
        // gives back the passed note itself.
        assertSame(added, client.get(added, context).checkedGet());
        assertEquals("W/1", server.last().header("If-None-Match"));

        // The service now holds version 2, so the same call gets a full answer with the new title
        // and version.
        client.persist(new Note("1", 1L, "second", "a"), context).checkedGet();
        final Note fresh = client.get(added, context).checkedGet();
        assertEquals("second", fresh.title);
        assertEquals(Long.valueOf(2), fresh.version);

        // A note with no version sends no If-None-Match.
        client.get(new Note("1", null, null, null), new BasicHttpContext()).checkedGet();
        assertNull(server.last().header("If-None-Match"));
    }

    @Test
    public void addPostsTheWrittenNoteAndGivesTheCreatedOne() {
        final Note created = add("first", "a");

        assertEquals("1 1 first", created.id + " " + created.version + " " + created.title);
        final Arrived arrived = server.last();
        assertEquals("POST /notes", arrived.method + " " + arrived.uri);
        // The note is written as UTF-8 JSON holding only title and tag; its null id and version do
        // not appear in the body.
        assertEquals("application/vnd.note+json; charset=utf-8", arrived.header("Content-Type"));
        assertEquals("{\"title\":\"first\",\"tag\":\"a\"}", arrived.body);
    }

    @Test
    public void persistPutsTheNoteAndGivesTheStoredOne() {
        add("first", "a");

        final Note stored = factory.create().persist(new Note("1", 1L, "second", "b"), context).checkedGet();

        // The PUT to the note's own URI gives back the stored note, its version raised from 1 to
        // 2.
        assertEquals("1 2 second b", stored.id + " " + stored.version + " " + stored.title + " " + stored.tag);
        assertEquals("PUT /notes/1", server.last().method + " " + server.last().uri);
    }

    @Test
    public void deleteGivesTheNoteAsItWas() {
        add("first", "a");

        final Note deleted = factory.create().delete("1", context).checkedGet();

        // The deleted note comes back with its old content, while the service no longer holds any
        // note.
        assertEquals("1 first", deleted.id + " " + deleted.title);
        assertEquals("DELETE /notes/1", server.last().method + " " + server.last().uri);
        assertTrue(service.notes.isEmpty());
    }

    @Test
    public void searchSendsCriteriaPageAndSortAndCachesByThemInAnyFilterOrder() throws InterruptedException {
        factory.setCacheSpec(CacheSpec.builder().maxElements(10).build());
        add("first", "a");
        add("second", "b");
        final NoteClient client = factory.create();
        final SortCriteria sort = new SortCriteria(new SortField("title", Order.DESCENDING), new SortField("id", Order.ASCENDING));

        // The URI carries the filter pairs, then the page offset and size, then one sortBy per
        // field in order of precedence: a descending field is prefixed with '-', an ascending one
        // with '+', encoded as %2B.
        final List<Note> found = settled(client.search(ImmutableListMultimap.of("tag", "a", "tag", "b"), sort, new Page(0, 10), context));

        assertEquals(2, found.size());
        assertEquals("second", found.get(1).title);
        assertEquals("/notes?tag=a&tag=b&page=0&pageSize=10&sortBy=-title&sortBy=%2Bid", server.last().uri);

        // The same filters in another order hit the cache entry: only three requests so far, two
        // adds and one search.
        assertSame(found, client.search(ImmutableListMultimap.of("tag", "b", "tag", "a"), sort, new Page(0, 10), context).checkedGet());
        assertEquals(2, server.arrived.size() - 1);
        // Swapping the sort precedence makes a different key, so this search goes to the server
        // with its sortBy values swapped.
        final SortCriteria otherOrder = new SortCriteria(new SortField("id", Order.ASCENDING), new SortField("title", Order.DESCENDING));
        client.search(ImmutableListMultimap.of("tag", "a", "tag", "b"), otherOrder, new Page(0, 10), context).checkedGet();
        assertEquals("/notes?tag=a&tag=b&page=0&pageSize=10&sortBy=%2Bid&sortBy=-title", server.last().uri);

        // A null sort and an empty SortCriteria both leave out sortBy, and the page offset goes
        // out unchanged as page.
        client.search(ImmutableMultimap.of("tag", "a"), null, new Page(10, 10), context).checkedGet();
        assertEquals("/notes?tag=a&page=10&pageSize=10", server.last().uri);
        client.search(ImmutableMultimap.of("tag", "a"), new SortCriteria(), new Page(10, 5), context).checkedGet();
        assertEquals("/notes?tag=a&page=10&pageSize=5", server.last().uri);
    }

    @Test
    public void searchAgainstAnotherEndpointAcceptsTheGivenMediaTypeAndCachesApart() throws InterruptedException {
        factory.setCacheSpec(CacheSpec.builder().maxElements(10).build());
        add("first", "a");
        final NoteClient client = factory.create();
        final MediaType listType = MediaType.create("application", "vnd.note-list+json");

        // The given URL replaces the default endpoint and the given media type becomes the Accept
        // header; an empty filter map adds no filter parameters.
        final List<Note> found = settled(client.search(ImmutableMultimap.<String, String>of(), null, new Page(0, 5), context, listType,
                server.url("/archive")));

        assertEquals("first", found.get(0).title);
        assertEquals("/archive?page=0&pageSize=5", server.last().uri);
        assertEquals("application/vnd.note-list+json", server.last().header("Accept"));

        // Neither of the next searches is answered from the cache: the default endpoint, and the
        // same endpoint with another media type, each make their own key. That gives four
        // requests: the add and three searches.
        settled(client.search(ImmutableMultimap.<String, String>of(), null, new Page(0, 5), context));
        assertEquals("GET /notes?page=0&pageSize=5", server.last().method + " " + server.last().uri);
        settled(client.search(ImmutableMultimap.<String, String>of(), null, new Page(0, 5), context, Notes.NOTE_TYPE,
                server.url("/archive")));
        assertEquals("application/vnd.note+json", server.last().header("Accept"));
        assertEquals(4, server.arrived.size());
    }

    @Test
    public void errorAnswersAreServiceExceptionsAndGiveTheConnectionBack() {
        // With one pooled connection, each answer must give it back, or the next request waits for it until the timeout.
        final NoteClient client = factory.setMaxConcurrentRequests(1).setConnectionTimeout(1000).create();
        // Each row holds the service's reply, the status code the failure must carry, and the
        // message, which is checked only when it is not null. A 200 with a missing, blank or
        // unparseable Content-Type fails under one status code, and one with text/plain fails
        // under another.
        final Object[][] cases = {
            {NoteService.error(404, "notes:missing", "no such note"), "notes:missing", "no such note"},
            {NoteService.error(503, "notes:down", "try later"), "notes:down", "try later"},
            {new Reply(401, null), "framework:security", "Unauthorized"},
            {new Reply(403, null), "framework:security", "Forbidden"},
            {new Reply(300, null), UnsupportedStatusCodeException.STATUS_CODE, null},
            {new Reply(200, "{}"), InvalidResponseContentTypeException.STATUS_CODE, null},
            {new Reply(200, "{}", "Content-Type", " "), InvalidResponseContentTypeException.STATUS_CODE, null},
            {new Reply(200, "{}", "Content-Type", "not a type"), InvalidResponseContentTypeException.STATUS_CODE, null},
            {new Reply(200, "{}", "Content-Type", "text/plain"), UnsupportedResponseContentTypeException.STATUS_CODE, null},
        };
        for (final Object[] answer : cases) {
            // Every request the service gets is answered with this fixed reply.
            service.fixed = (Reply) answer[0];
            final ServiceException failure = failure(client.get("1", context));
            assertEquals(answer[1], failure.getStatusCode());
            if (answer[2] != null) {
                assertEquals(answer[2], failure.getMessage());
            }
        }
    }

    @Test
    public void requestErrorsAreServiceExceptions() {
        // With the server closed the request cannot be sent, and that failure comes back through
        // the future as a ClientException.
        server.close();
        assertEquals(ClientException.STATUS_CODE, failure(factory.create().get("1", context)).getStatusCode());

        final NoteClientFactory withoutWriter = new NoteClientFactory(server.url(""));
        // Without a note writer, add refuses the note by throwing at once rather than through the
        // future.
        withoutWriter.withWriter = false;
        try {
            withoutWriter.create().add(new Note(null, null, "first", "a"), context);
            fail("no writer writes notes");
        } catch (final UnsupportedRequestContentTypeException expected) {
            // refused
        }
        try {
            // A builder with no base URL set refuses to build.
            new NoteClientBuilder().build();
            fail("a client needs a base URL");
        } catch (final IllegalStateException expected) {
            // refused
        }
        // No template here has exactly one variable named id: one names it noteId, one adds a
        // second variable, one has none; the setter refuses each.
        for (final String template : new String[] {"/notes/{noteId}", "/notes/{id}/{part}", "/notes"}) {
            try {
                new NoteClient().setGetByIdEndpointTemplate(UriTemplate.fromTemplate(template));
                fail(template + " has no single id variable");
            } catch (final ConstraintViolationException expected) {
                // refused
            }
        }
    }
}
