/*
 * Runs a note client end to end against an in-memory resource service started on a free loopback
 * port, and prints each result. NoteClientFactory supplies what the client is built from: NoteJson
 * to turn note bodies into Note objects and back, ErrorJson to read error bodies, a fixed
 * authorization token, and the /notes path with the note media type. main waits for each call with
 * checkedGet before it starts the next, and passes one shared HttpContext to all of them. The
 * adds, gets, search, update, delete and rejected add therefore run strictly in order.
 */
package com.beldero.core.example;

import com.beldero.core.http.service.client.BaseResourceClient;
import com.beldero.core.http.service.client.BaseResourceClientBuilder;
import com.beldero.core.http.service.client.BaseResourceClientFactory;
import com.beldero.core.http.service.client.CacheSpec;
import com.beldero.core.http.service.core.HttpServiceError;
import com.beldero.core.http.service.core.Page;
import com.beldero.core.http.service.core.Resource;
import com.beldero.core.http.service.core.ServiceException;
import com.beldero.core.http.service.core.SortCriteria;
import com.beldero.core.http.service.core.SortCriteria.Order;
import com.beldero.core.http.service.core.SortCriteria.SortField;
import com.beldero.core.http.service.core.io.EntityReader;
import com.beldero.core.http.service.core.io.EntityWriter;
import com.beldero.core.http.service.core.io.jsonp.JsonpSupport;
import com.beldero.core.stubs.ResourceServiceStandIn;
import com.beldero.core.support.httpclient.HttpClientBuilder;
import com.beldero.core.support.httpclient.XRealmInterceptor;
import com.beldero.core.support.httpclient.XRequestorApplicationInterceptor;
import com.beldero.core.support.httpclient.XRequestorInterceptor;
import com.beldero.core.trace.SpanHolder;
import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.net.MediaType;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonStructure;
import javax.json.JsonValue;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.eclipse.jetty.server.Server;

/** Runs a note client against the stand-in resource service and prints what came back. */
public final class NotesExample {

    /** The media type of notes and lists of notes. */
    static final MediaType NOTE_TYPE = MediaType.create("application", "vnd.note+json");

    private NotesExample() {
    }

    public static void main(final String[] args) throws Exception {
        // Port 0 picks a free loopback port, and url reads it back from the started server, so
        // main never needs a fixed port.
        final Server service = ResourceServiceStandIn.start(0);

        final NoteClientFactory factory = new NoteClientFactory(ResourceServiceStandIn.url(service));
        // Caches up to 100 results, each expiring 60000 after it is written; the repeated get
        // below relies on this cache.
        factory.setCacheSpec(CacheSpec.builder().maxElements(100).expiration(60000, CacheSpec.ExpirationMode.AFTER_WRITE).build());
        final NoteClient client = factory.create();

        SpanHolder.createSpan(1001L, 2002L, 0L, "notes-example", System.currentTimeMillis());
        final HttpContext context = new BasicHttpContext();
        // Each attribute is keyed by its interceptor's own constant. The service prints the
        // x-realm, x-requestor and x-requestor-app headers of each request, so its output shows
        // whether these values reached it.
        context.setAttribute(XRealmInterceptor.CONTEXT_ATTRIBUTE_NAME, "realm-1");
        context.setAttribute(XRequestorInterceptor.CONTEXT_ATTRIBUTE_NAME, "alice");
        context.setAttribute(XRequestorApplicationInterceptor.CONTEXT_ATTRIBUTE_NAME, "notes-example");

        // A new note has no id or version, so NoteJson.write leaves both out. The service rejects
        // a posted id, and answers with the note stored under a fresh id with version 1.
        final Note milk = client.add(new Note(null, null, "Buy milk", "home"), context).checkedGet();
        final Note report = client.add(new Note(null, null, "Write report", "work"), context).checkedGet();
        System.out.println("added:       " + milk + ", " + report);

        final Note fetched = client.get(milk.getId(), context).checkedGet();
        System.out.println("get:         " + fetched);
        // The client caches a result in a callback that runs just after its future completes.
        Thread.sleep(100);
        // The service prints a line for each request it gets, so a cache hit shows up as no such
        // line for this call.
        System.out.println("get again:   " + client.get(milk.getId(), context).checkedGet() + " (from the cache: no request)");
        // fetched holds version 1, and the service answers 304 only when If-None-Match equals W/
        // plus the held version, here W/1. The == tests identity, so true means the client
        // returned the very object passed in.
        System.out.println("get version: same object after 304: " + (client.get(fetched, context).checkedGet() == fetched));

        final SortCriteria byTitleDescending = new SortCriteria(new SortField("title", Order.DESCENDING));
        // The service treats several values of one parameter as alternatives, so both notes match.
        // Sorted by title descending, Write report comes before Buy milk because W sorts after B.
        System.out.println("search:      " + client.search(ImmutableListMultimap.of("tag", "home", "tag", "work"), byTitleDescending,
                new Page(0, 10), context).checkedGet());

        // The service stores the body with the held version plus one, so this prints version 2 and
        // the new title.
        System.out.println("persist:     " + client.persist(new Note(milk.getId(), milk.getVersion(), "Buy oat milk", "home"), context)
                .checkedGet());
        // The answer is the note as it was before removal, still at version 1.
        System.out.println("delete:      " + client.delete(report.getId(), context).checkedGet());
        // For an id it does not hold, the service answers 204 with no body, so this line shows
        // what the client makes of that answer.
        System.out.println("get deleted: " + client.get(report.getId(), context).checkedGet());

        try {
            // milk has an id, so the service answers 400 with an error body that ErrorJson reads,
            // and checkedGet then throws ServiceException.
            client.add(milk, context).checkedGet();
        } catch (final ServiceException e) {
            System.out.println("add with id: " + e.getStatusCode() + ": " + e.getMessage());
        }

        service.stop();
        // The client's request threads would keep the JVM running.
        System.exit(0);
    }

    /** A note. */
    static final class Note implements Resource {

        private final String id;

        private final Long version;

        private final String title;

        private final String tag;

        Note(final String noteId, final Long noteVersion, final String noteTitle, final String noteTag) {
            id = noteId;
            version = noteVersion;
            title = noteTitle;
            tag = noteTag;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Long getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return Objects.toStringHelper(this).add("id", id).add("version", version).add("title", title).add("tag", tag).toString();
        }
    }

    static final class NoteClient extends BaseResourceClient<Note> {
    }

    static final class NoteClientBuilder extends BaseResourceClientBuilder<NoteClientBuilder, NoteClient> {

        @Override
        protected String getResourceCollectionPath() {
            // The service takes the first path segment as the collection name, so notes are kept
            // apart from any other collection.
            return "/notes";
        }

        @Override
        protected MediaType getResourceRepresentation() {
            return NOTE_TYPE;
        }

        @Override
        public NoteClient build() {
            return populateBaseBuilder(new NoteClient());
        }
    }

    static final class NoteClientFactory extends BaseResourceClientFactory<NoteClientBuilder, NoteClient> {

        NoteClientFactory(final String serviceUrl) {
            super(serviceUrl);
        }

        @Override
        protected NoteClientBuilder newBuilder() {
            // ErrorJson is added because error answers use their own media type, which NoteJson
            // does not read.
            return new NoteClientBuilder().addEntityReader(new NoteJson()).addEntityWriter(new NoteJson())
                    .addEntityReader(new ErrorJson());
        }

        @Override
        protected HttpClientBuilder populateHttpClientBuilder(final HttpClientBuilder builder) {
            // The service prints the Authorization header it receives, so the output shows how
            // this fixed token is sent.
            return builder.addAuthorizationTokenInterceptor(() -> "example-token");
        }

        @Override
        protected NoteClient buildResourceClient(final NoteClientBuilder builder) {
            return builder.build();
        }
    }

    /** Reads a note, or a list of notes from a JSON array, and writes a note. */
    static final class NoteJson implements EntityReader<Object>, EntityWriter<Note> {

        @Override
        public boolean isReadable(final MediaType mediaType) {
            // withoutParameters drops a charset or any other parameter, so
            // application/vnd.note+json;charset=UTF-8 still matches.
            return mediaType.withoutParameters().equals(NOTE_TYPE);
        }

        @Override
        public Object read(final MediaType mediaType, final InputStream input) {
            // A single note arrives as an object and a search answer as an array, which is read
            // into a List of Note; this is why the reader is typed Object.
            final JsonStructure json = Json.createReader(input).read();
            if (json instanceof JsonObject) {
                return note((JsonObject) json);
            }
            final List<Note> notes = new ArrayList<>();
            for (final JsonValue note : json.asJsonArray()) {
                notes.add(note(note.asJsonObject()));
            }
            return notes;
        }

        private static Note note(final JsonObject json) {
            // id, title and tag must be strings and version a number, or javax.json throws. For
            // example, {"id":"1","version":1,"title":"Buy milk","tag":"home"} gives Note 1 at
            // version 1.
            return new Note(json.getString("id"), json.getJsonNumber("version").longValue(), json.getString("title"), json.getString("tag"));
        }

        @Override
        public boolean isWritable(final Class<?> type, final MediaType mediaType) {
            return Note.class.equals(type) && mediaType.withoutParameters().equals(NOTE_TYPE);
        }

        @Override
        public MediaType write(final MediaType mediaType, final Note note, final OutputStream output) {
            final JsonObjectBuilder json = Json.createObjectBuilder();
            // A note with an id needs a version too, because the Long is unboxed here. A new note
            // sends neither.
            if (note.id != null) {
                json.add("id", note.id).add("version", note.version);
            }
            Json.createWriter(output).write(json.add("title", note.title).add("tag", note.tag).build());
            return NOTE_TYPE.withCharset(Charsets.UTF_8);
        }
    }

    /** Reads the body of an error answer. */
    static final class ErrorJson implements EntityReader<HttpServiceError> {

        @Override
        public boolean isReadable(final MediaType mediaType) {
            // Matches the error media type the service writes, whatever parameters follow it.
            return mediaType.withoutParameters().equals(JsonpSupport.HTTP_SERVICE_ERROR_V1_MEDIA_TYPE);
        }

        @Override
        public HttpServiceError read(final MediaType mediaType, final InputStream input) {
            final JsonObject json = Json.createReader(input).readObject();
            // The body must be an object in which apiStatusCode and apiMessage are both strings.
            return new HttpServiceError(json.getString("apiStatusCode"), json.getString("apiMessage"));
        }
    }
}
