/*
 * Declares a note resource type and the pieces a framework caller supplies for it: a client, a
 * builder that names the collection path and media type, and a factory that wires a JSON reader
 * and writer and HTTP interceptors into the build. NoteJson turns response bodies into a Note, a
 * list of notes or an HttpServiceError, and turns a Note into a request body. NoteService is an
 * in-memory handler for LocalServer that gives ids and versions to stored notes. The settled
 * helper waits for a future's listeners as well as its value.
 */
package com.beldero.core.http.service.client;

import com.beldero.core.http.service.core.HttpServiceError;
import com.beldero.core.http.service.core.Resource;
import com.beldero.core.http.service.core.ServiceException;
import com.beldero.core.http.service.core.io.EntityReader;
import com.beldero.core.http.service.core.io.EntityWriter;
import com.beldero.core.http.service.core.io.jsonp.JsonpSupport;
import com.beldero.core.support.httpclient.HttpClientBuilder;
import com.beldero.core.support.httpclient.LocalServer;
import com.beldero.core.support.httpclient.LocalServer.Arrived;
import com.beldero.core.support.httpclient.LocalServer.Reply;
import com.google.common.base.Charsets;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonStructure;
import javax.json.JsonValue;

import org.apache.http.HttpRequestInterceptor;

/** A resource type and its client, as a caller of the framework writes them, and a note service to run them against. */
final class Notes {

    /**
     * Used both as the representation the builder reports and as the only media type
     * NoteJson.isWritable accepts.
     */
    static final MediaType NOTE_TYPE = MediaType.create("application", "vnd.note+json");

    private Notes() {
    }

    /** The resource. */
    static final class Note implements Resource {

        final String id;

        /**
         * Boxed so that a note not yet stored can carry no version; note() leaves it null when the
         * JSON has no "version" key.
         */
        final Long version;

        final String title;

        final String tag;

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
    }

    /**
     * Adds nothing to BaseResourceClient; the type argument is what ties the client to Note.
     */
    static final class NoteClient extends BaseResourceClient<Note> {
    }

    /**
     * @return the result of the future, once the listeners added before this call have run: the client's caching callback
     *         among them
     */
    static <V> V settled(final CheckedFuture<V, ServiceException> future) throws InterruptedException {
        // Count of one, released by the single listener added below.
        final CountDownLatch listenersRan = new CountDownLatch(1);
        // With the direct executor the count-down runs on whichever thread completes the future,
        // or at once on this thread when the future is already done.
        future.addListener(listenersRan::countDown, MoreExecutors.directExecutor());
        // Throws the future's ServiceException on failure, and then the wait below is skipped.
        final V result = future.checkedGet();
        // checkedGet can return as soon as the value is set, before the listeners have finished,
        // so returning here without waiting could race them.
        listenersRan.await();
        return result;
    }

    static final class NoteClientBuilder extends BaseResourceClientBuilder<NoteClientBuilder, NoteClient> {

        @Override
        protected String getResourceCollectionPath() {
            return "/notes";
        }

        @Override
        protected MediaType getResourceRepresentation() {
            return NOTE_TYPE;
        }

        @Override
        public NoteClient build() {
            // Hands a fresh NoteClient to populateBaseBuilder and returns whatever that gives
            // back.
            return populateBaseBuilder(new NoteClient());
        }
    }

    static final class NoteClientFactory extends BaseResourceClientFactory<NoteClientBuilder, NoteClient> {

        /** Whether the builder gets the note writer. */
        boolean withWriter = true;

        /** What {@link ClientInitializationContext#getClientFactory()} gave while the client was built. */
        BaseResourceClientFactory<?, ?> factoryDuringBuild;

        /** A request interceptor the HTTP client gets after the token's, when set. */
        HttpRequestInterceptor interceptor;

        NoteClientFactory(final String serviceUrl) {
            super(serviceUrl);
        }

        @Override
        protected NoteClientBuilder newBuilder() {
            // One NoteJson instance serves as both the reader and the writer.
            final NoteJson json = new NoteJson();
            // With withWriter false, null goes in place of the writer, so only the reader comes
            // from this NoteJson.
            return new NoteClientBuilder().addEntityReader(json).addEntityWriter(withWriter ? json : null);
        }

        @Override
        protected HttpClientBuilder populateHttpClientBuilder(final HttpClientBuilder builder) {
            // The token interceptor is always added first; interceptor may be null, and
            // HttpClientBuilderTest shows the builder skips a null interceptor.
            return builder.addAuthorizationTokenInterceptor(() -> "secret").addRequestInterceptor(interceptor);
        }

        @Override
        protected NoteClient buildResourceClient(final NoteClientBuilder builder) {
            // Captured at build time so a test can later check what the initialization context
            // held while the build ran.
            factoryDuringBuild = ClientInitializationContext.getClientFactory();
            return builder.build();
        }
    }

    /** Reads notes, lists of notes and error bodies; writes notes. */
    static final class NoteJson implements EntityReader<Object>, EntityWriter<Note> {

        @Override
        public boolean isReadable(final MediaType mediaType) {
            // Matches any structured JSON subtype, for example vnd.note+json.
            return mediaType.subtype().endsWith("+json");
        }

        @Override
        public Object read(final MediaType mediaType, final InputStream input) {
            // The whole body is parsed before the media type decides how it is read.
            final JsonStructure json = Json.createReader(input).read();
            // Parameters are stripped so that, for example, a charset parameter does not stop the
            // error type from matching.
            if (mediaType.withoutParameters().equals(JsonpSupport.HTTP_SERVICE_ERROR_V1_MEDIA_TYPE)) {
                final JsonObject error = (JsonObject) json;
                // getString without a default throws when either key is missing, so an error body
                // must carry both keys.
                return new HttpServiceError(error.getString("apiStatusCode"), error.getString("apiMessage"));
            }
            // Each array element must be a JSON object, or the cast fails.
            if (json instanceof JsonArray) {
                final List<Note> notes = new ArrayList<>();
                for (final JsonValue note : (JsonArray) json) {
                    notes.add(note((JsonObject) note));
                }
                return notes;
            }
            return note((JsonObject) json);
        }

        private static Note note(final JsonObject json) {
            // A missing id, title or tag becomes null, and a missing version becomes a null Long.
            return new Note(json.getString("id", null), json.containsKey("version") ? json.getJsonNumber("version").longValue() : null,
                    json.getString("title", null), json.getString("tag", null));
        }

        @Override
        public boolean isWritable(final Class<?> type, final MediaType mediaType) {
            // MediaType.equals compares parameters too, so NOTE_TYPE with a charset added is not
            // writable.
            return Note.class.equals(type) && NOTE_TYPE.equals(mediaType);
        }

        @Override
        public MediaType write(final MediaType mediaType, final Note note, final OutputStream output) {
            // JSON-P refuses null string values, so the title and the tag must both be set.
            final JsonObjectBuilder json = Json.createObjectBuilder().add("title", note.title).add("tag", note.tag);
            // Only a stored note sends its id and version; such a note must also have a version,
            // because the Long is unboxed here.
            if (note.id != null) {
                json.add("id", note.id).add("version", note.version);
            }
            // Json.createWriter on a stream writes UTF-8, which is why the returned type names
            // that charset.
            Json.createWriter(output).write(json.build());
            return mediaType.withCharset(Charsets.UTF_8);
        }
    }

    /**
     * A note service: POST /notes stores a note with a new id and version 1, GET, PUT and DELETE /notes/{id} answer 204 for
     * an id it does not hold, GET with If-None-Match of the held version answers 304, and GET of any other path answers every
     * note held. A fixed reply, when set, answers every request instead.
     */
    static final class NoteService implements LocalServer.Handler {

        /**
         * Sorted by id string, so a full listing puts "10" before "2".
         */
        final Map<String, JsonObject> notes = new TreeMap<>();

        /**
         * Volatile because test threads set it while server threads read it outside any shared
         * lock.
         */
        volatile Reply fixed;

        /**
         * Guarded by the synchronized answer method; the first POST gets id "1".
         */
        private int lastId;

        static Reply error(final int status, final String code, final String message) {
            // Writes the two keys NoteJson.read expects, under the error media type, so the client
            // takes its error branch.
            return new Reply(status, Json.createObjectBuilder().add("apiStatusCode", code).add("apiMessage", message).build().toString(),
                    "Content-Type", JsonpSupport.HTTP_SERVICE_ERROR_V1_MEDIA_TYPE.toString());
        }

        @Override
        public synchronized Reply answer(final Arrived request) {
            // Checked before anything else, so a fixed reply also keeps a POST from storing a
            // note.
            if (fixed != null) {
                return fixed;
            }
            final String path = request.uri.replaceAll("^http://[^/]*|\\?.*", "");
            // Seven characters skip "/notes/": "/notes/3" gives id "3", "/notes" gives null, and
            // "/notes/" gives "", which is never held.
            final String id = path.startsWith("/notes/") ? path.substring(7) : null;
            final JsonObject held = id == null ? null : notes.get(id);
            // A POST stores a note whatever its path, even one with an id.
            if (request.method.equals("POST")) {
                return reply(request, 201, store(request.body, String.valueOf(++lastId), 1));
            } else if (id == null) {
                final JsonArrayBuilder all = Json.createArrayBuilder();
                notes.values().forEach(all::add);
                return reply(request, 200, all.build());
            } else if (held == null) {
                return new Reply(204, null);
            }
            final long version = held.getJsonNumber("version").longValue();
            if (request.method.equals("PUT")) {
                // Stores the sent title and tag under the same id with the version raised by one,
                // so 1 becomes 2; the sent version is not compared.
                return reply(request, 200, store(request.body, id, version + 1));
            } else if (request.method.equals("DELETE")) {
                // The removed note still goes back in the 200 reply below.
                notes.remove(id);
            } else if (("W/" + version).equals(request.header("If-None-Match"))) {
                return new Reply(304, null);
            }
            return reply(request, 200, held);
        }

        private JsonObject store(final String body, final String id, final long version) {
            final JsonObject sent = Json.createReader(new StringReader(body)).readObject();
            // The title and tag are copied as JSON values and must both be present in the body, or
            // the builder rejects the null; the id and version are always set by the server.
            final JsonObject note = Json.createObjectBuilder().add("title", sent.get("title")).add("tag", sent.get("tag")).add("id", id)
                    .add("version", version).build();
            notes.put(id, note);
            return note;
        }

        private static Reply reply(final Arrived request, final int status, final JsonStructure body) {
            // Content-Type copies the request's Accept header, so the reply is typed as whatever
            // the client asked for.
            return new Reply(status, body.toString(), "Content-Type", request.header("Accept"));
        }
    }
}
