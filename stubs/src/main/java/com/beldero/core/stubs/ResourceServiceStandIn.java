package com.beldero.core.stubs;

import com.beldero.core.http.service.core.io.jsonp.JsonpSupport;
import com.beldero.core.trace.SpanHolder;
import com.beldero.core.trace.servlet.SpanFilter;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonException;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Stand-in for a resource service, which this project does not have: it answers what {@code BaseResourceClient} sends,
 * keeping JSON objects per collection path in memory, behind the project's {@link SpanFilter} in embedded Jetty, and prints
 * one line per request with the span and headers it brought.
 * <ul>
 * <li>POST /{collection}: stores a JSON object without an id under a new id, with version 1; 201.</li>
 * <li>GET /{collection}/{id}: 200; 304 when If-None-Match is W/ and the held version; 204 when no such id is held.</li>
 * <li>PUT /{collection}/{id}: stores the body with the next version; 200. DELETE: removes it; 200 with it as it was.</li>
 * <li>GET /{collection}?field=value&amp;page=&amp;pageSize=&amp;sortBy=±field: the matching objects, sorted and paged.</li>
 * </ul>
 */
public final class ResourceServiceStandIn extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final String ID = "id";

    private static final String VERSION = "version";

    /** The objects held, by collection path and id. */
    private final Map<String, Map<String, JsonObject>> collections = new LinkedHashMap<>();

    private long lastId;

    /**
     * Starts the stand-in on the loopback address.
     *
     * @param port the port, 0 for a free one
     * @return the started server; its URL is {@link #url(Server)}
     */
    public static Server start(final int port) throws Exception {
        final Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final ServletContextHandler context = new ServletContextHandler();
        context.addFilter(SpanFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST)).setInitParameter("spanName", "resource-service");
        context.addServlet(ResourceServiceStandIn.class, "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    /** @return the base URL of a started stand-in */
    public static String url(final Server server) {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Starts the stand-in on the port given as the only argument, or on a free one. */
    public static void main(final String[] args) throws Exception {
        final Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Resource service stand-in at " + url(server));
        server.join();
    }

    @Override
    protected synchronized void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final String query = request.getQueryString() == null ? "" : "?" + request.getQueryString();
        System.out.println("[stand-in] " + request.getMethod() + " " + request.getRequestURI() + query + " span=" + SpanHolder.getCurrentSpan()
                + " x-realm=" + request.getHeader("x-realm") + " x-requestor=" + request.getHeader("x-requestor") + " x-requestor-app="
                + request.getHeader("x-requestor-app") + " Authorization=" + request.getHeader("Authorization"));
        final String[] path = request.getPathInfo() == null ? new String[0] : request.getPathInfo().substring(1).split("/");
        if (path.length < 1 || path.length > 2 || path[0].isEmpty()) {
            error(response, 404, "resource:not-found", "No collection at " + request.getRequestURI());
            return;
        }
        Map<String, JsonObject> collection = collections.get(path[0]);
        if (collection == null) {
            collection = new LinkedHashMap<>();
            collections.put(path[0], collection);
        }
        final String method = request.getMethod();
        if (path.length == 1 && method.equals("GET")) {
            search(request, response, collection);
        } else if (path.length == 1 && method.equals("POST")) {
            final JsonObject sent = readObject(request, response);
            if (sent != null && sent.containsKey(ID)) {
                error(response, 400, "request:invalid", "A new resource can not carry an id");
            } else if (sent != null) {
                answer(request, response, 201, store(collection, String.valueOf(++lastId), sent, 1));
            }
        } else if (path.length == 1 || !(method.equals("GET") || method.equals("PUT") || method.equals("DELETE"))) {
            error(response, 405, "request:method", method + " is not allowed on " + request.getRequestURI());
        } else {
            byId(request, response, collection, path[1]);
        }
    }

    private void byId(final HttpServletRequest request, final HttpServletResponse response, final Map<String, JsonObject> collection,
            final String id) throws IOException {
        final JsonObject held = collection.get(id);
        if (held == null) {
            response.setStatus(204);
            return;
        }
        final long version = held.getJsonNumber(VERSION).longValue();
        if (request.getMethod().equals("PUT")) {
            final JsonObject sent = readObject(request, response);
            if (sent != null) {
                answer(request, response, 200, store(collection, id, sent, version + 1));
            }
        } else if (request.getMethod().equals("DELETE")) {
            collection.remove(id);
            answer(request, response, 200, held);
        } else if (("W/" + version).equals(request.getHeader("If-None-Match"))) {
            response.setStatus(304);
        } else {
            answer(request, response, 200, held);
        }
    }

    private static void search(final HttpServletRequest request, final HttpServletResponse response,
            final Map<String, JsonObject> collection) throws IOException {
        final List<JsonObject> found = new ArrayList<>();
        for (final JsonObject object : collection.values()) {
            boolean matches = true;
            for (final Map.Entry<String, String[]> criterion : request.getParameterMap().entrySet()) {
                final String field = criterion.getKey();
                if (!field.equals("page") && !field.equals("pageSize") && !field.equals("sortBy")) {
                    matches &= Arrays.asList(criterion.getValue()).contains(text(object.get(field)));
                }
            }
            if (matches) {
                found.add(object);
            }
        }
        final String[] sortBy = request.getParameterValues("sortBy");
        for (int i = sortBy == null ? -1 : sortBy.length - 1; i >= 0; i--) {
            final boolean descending = sortBy[i].startsWith("-");
            final String field = sortBy[i].startsWith("-") || sortBy[i].startsWith("+") ? sortBy[i].substring(1) : sortBy[i];
            final Comparator<JsonObject> byField = (left, right) -> compare(left.get(field), right.get(field));
            Collections.sort(found, descending ? byField.reversed() : byField);
        }
        final int from = Math.min(found.size(), number(request.getParameter("page"), 0));
        final int to = (int) Math.min(found.size(), (long) from + number(request.getParameter("pageSize"), Integer.MAX_VALUE));
        final JsonArrayBuilder page = Json.createArrayBuilder();
        for (final JsonObject object : found.subList(from, to)) {
            page.add(object);
        }
        answer(request, response, 200, page.build());
    }

    private static int number(final String value, final int absent) {
        return value == null ? absent : Integer.parseInt(value);
    }

    private static String text(final JsonValue value) {
        return value instanceof JsonString ? ((JsonString) value).getString() : String.valueOf(value);
    }

    /** Numbers by their value, anything else by its text; absent fields first. */
    private static int compare(final JsonValue left, final JsonValue right) {
        if (left instanceof JsonNumber && right instanceof JsonNumber) {
            final BigDecimal leftNumber = ((JsonNumber) left).bigDecimalValue();
            return leftNumber.compareTo(((JsonNumber) right).bigDecimalValue());
        }
        return left == null || right == null ? Boolean.compare(left != null, right != null) : text(left).compareTo(text(right));
    }

    private static JsonObject store(final Map<String, JsonObject> collection, final String id, final JsonObject sent,
            final long version) {
        final JsonObjectBuilder stored = Json.createObjectBuilder();
        for (final Map.Entry<String, JsonValue> field : sent.entrySet()) {
            stored.add(field.getKey(), field.getValue());
        }
        final JsonObject object = stored.add(ID, id).add(VERSION, version).build();
        collection.put(id, object);
        return object;
    }

    /** @return the body as a JSON object, or null once a 400 has been answered */
    private static JsonObject readObject(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        try {
            final JsonStructure sent = Json.createReader(request.getInputStream()).read();
            if (sent instanceof JsonObject) {
                return (JsonObject) sent;
            }
        } catch (final JsonException e) {
            // answered below
        }
        error(response, 400, "request:invalid", "The body is not a JSON object");
        return null;
    }

    private static void answer(final HttpServletRequest request, final HttpServletResponse response, final int status,
            final JsonStructure body) throws IOException {
        final String accept = request.getHeader("Accept");
        write(response, status, accept == null || accept.contains("*") ? "application/json" : accept, body);
    }

    private static void error(final HttpServletResponse response, final int status, final String code, final String message)
            throws IOException {
        write(response, status, JsonpSupport.HTTP_SERVICE_ERROR_V1_MEDIA_TYPE.toString(),
                Json.createObjectBuilder().add("apiStatusCode", code).add("apiMessage", message).build());
    }

    private static void write(final HttpServletResponse response, final int status, final String contentType, final JsonStructure body)
            throws IOException {
        response.setStatus(status);
        response.setContentType(contentType);
        response.setCharacterEncoding("UTF-8");
        Json.createWriter(response.getWriter()).write(body);
    }
}
