package com.beldero.core.http.service.client;

import com.beldero.core.http.service.core.HttpServiceError;
import com.beldero.core.http.service.core.Page;
import com.beldero.core.http.service.core.Resource;
import com.beldero.core.http.service.core.ServiceException;
import com.beldero.core.http.service.core.SortCriteria;
import com.beldero.core.http.service.core.SortCriteria.SortField;
import com.beldero.core.http.service.core.io.EntityReader;
import com.beldero.core.http.service.core.io.EntityReaderException;
import com.beldero.core.http.service.core.io.EntityWriter;
import com.beldero.core.http.service.core.io.EntityWriterException;
import com.beldero.core.http.service.core.io.jsonp.JsonpSupport;
import com.beldero.core.support.constraint.ConstraintViolationException;
import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.constraint.NonnullElements;
import com.beldero.core.support.constraint.NotEmpty;
import com.beldero.core.support.constraint.Nullable;
import com.beldero.core.support.primitive.StringSupport;
import com.damnhandy.uri.template.MalformedUriTemplateException;
import com.damnhandy.uri.template.UriTemplate;
import com.damnhandy.uri.template.VariableExpansionException;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base client for CRUD and search operations on a resource over HTTP, with an
 * optional local result cache.
 * 
 * @param <T>
 *            generic type param
 */
public abstract class BaseResourceClient<T extends Resource> implements ResourceClient<T> {

    /**
     * variable to indicate id.
     */
    public static final String ID_URL_VAR = "id";

    /**
     * Class logger
     */
    private final Logger log;

    /**
     * List of entity writers used to marshall the specified object to an HTTP
     * request entity.
     */
    private List<EntityWriter<T>> entityWriters;

    /**
     * List of entity readers used to unmarshall the response entity into the
     * desired object.
     */
    private List<EntityReader<T>> entityReaders;

    /**
     * A unically configured HTTP client.
     */
    private HttpClient httpClient;

    /**
     * An executor service for running the client requests.
     */
    private ListeningExecutorService executor;

    /**
     * Content type of the entity used for CRUD operations and the Accept header
     * for requests.
     */
    private MediaType crudOperationContentType;

    /**
     * Search endpoint for search operations.
     */
    private String searchEndpoint;

    /**
     * Endpoint template for obtaining a resoruce by ID
     */
    private UriTemplate getByIdEndpointTemplate;

    /**
     * Endpoint for adding resources.
     */
    private String addEndpoint;

    /**
     * Endpoint template for updating resources.
     */
    private UriTemplate updateEndpointTemplate;

    /**
     * Endpoint template for deleting resoruces.
     */
    private UriTemplate deleteEndpointTemplate;

    /**
     * local cache of retrieved resources and search results.
     * 
     */
    private Cache<String, Object> localCache;

    /**
     * Constructor. Initially caching is turned off.
     */
    protected BaseResourceClient() {
        log = LoggerFactory.getLogger(BaseResourceClient.class);
        // A maximum size of 0 evicts every entry as soon as it is put, so getIfPresent always
        // misses and get and search always go to the server. This lasts until configureCache is
        // called again with a positive size or weight.
        configureCache(CacheSpec.builder().maxElements(0).build());

    }

    /**
     * Method to build the search endpoint with all the mandatory query params.
     * 
     * @param searchCriteria
     *            the search criteria
     * @param sortCriteria
     *            the sort criteria
     * @param page
     *            the page
     * @param endpointWithQueryParams
     *            the search request
     */
    private void buildEndpointWithQueryParams(@Nonnull final Multimap<String, String> searchCriteria,
            @Nullable final SortCriteria sortCriteria, @Nonnull final Page page,
            final StringBuilder endpointWithQueryParams) {
        final Set<String> keys = searchCriteria.keySet();

        List<SortField> sortFields = null;
        // Builds a form-style query expression where every variable uses the explode modifier. For
        // example, endpoint "/things", keys "name" and "status", and one sort field give
        // "/things{?name*,status*,page*,pageSize*,sortBy*}".
        endpointWithQueryParams.append("{?");

        log.debug("search query params {} ", keys);
        for (final String key : keys) {
            // Keys are trimmed here and in populateSearchCriteria, so the declared variable and
            // the value set for it use the same name. A mismatch would leave the variable unset
            // and drop it from the expanded URL.
            endpointWithQueryParams.append(key.trim() + "*,");
        }

        log.debug("pagination params {} ", page);
        endpointWithQueryParams.append("page*,");
        endpointWithQueryParams.append("pageSize*,");

        if (sortCriteria != null) {
            sortFields = sortCriteria.getSortFields();
            log.debug("sortFields param size is {} ", sortFields.size());
            // sortBy is declared only when at least one sort field exists, the same condition
            // populateSortCriteria uses before setting it.
            if (sortFields.size() > 0) {
                endpointWithQueryParams.append("sortBy*");
            }
        }
        endpointWithQueryParams.append("}");

    }

    /**
     * Method to populate all the url template variables for the search request.
     * 
     * @param searchCriteria
     *            the search criteria
     * @param searchEndPointTemplate
     *            the search request Url
     */
    private void populateSearchCriteria(@Nonnull final Multimap<String, String> searchCriteria,
            final UriTemplate searchEndPointTemplate) {
        for (final String key : searchCriteria.keySet()) {
            searchEndPointTemplate.set(key.trim(), searchCriteria.get(key));
        }
    }

    /**
     * Method to populate all the sort query params for the search request.
     * 
     * @param sortCriteria
     *            the sort criteria
     * @param searchEndPointTemplate
     *            the search request Url
     */
    private void populateSortCriteria(@Nullable final SortCriteria sortCriteria,
            final UriTemplate searchEndPointTemplate) {

        if (null != sortCriteria && !sortCriteria.getSortFields().isEmpty()) {
            final List<String> sortFieldNames =
                    Lists.transform(sortCriteria.getSortFields(), new Function<SortField, String>() {

                        @Override
                        public String apply(final SortField field) {
                            char order = '+';
                            if (field.getSortOrder() == SortCriteria.Order.DESCENDING) {
                                order = '-';
                            }
                            // A descending field gets a "-" prefix and any other order gets "+".
                            // For example, name descending gives "-name" and date ascending gives
                            // "+date".
                            return order + field.getFieldName();
                        }
                    });
            searchEndPointTemplate.set("sortBy", sortFieldNames);
        }

    }

    /**
     * Method to populate all the pagination query params for the search
     * request.
     * 
     * @param page
     *            the page
     * @param searchEndPointTemplate
     *            search request Url
     */
    private void populatePageCriteria(final Page page, final UriTemplate searchEndPointTemplate) {
        // The page variable takes the page's offset, and pageSize takes its size.
        searchEndPointTemplate.set("page", page.getOffset());
        searchEndPointTemplate.set("pageSize", page.getSize());

    }

    /**
     * Builds an adequate cache key for search.
     * 
     * @param searchCriteria
     *            search criteria
     * @param sortCriteria
     *            sort criteria
     * @param page
     *            page spec
     * @return the cache key
     */
    protected static final String buildSearchKey(final Multimap<String, String> searchCriteria,
            final SortCriteria sortCriteria, final Page page) {
        final StringBuilder keyBuilder = new StringBuilder();
        // Filter keys, and the values under each key, are sorted so that the same criteria given
        // in a different order produce the same cache key. For example, name=[x] plus status=[b,a]
        // gives "Filter{name=x}Filter{status=a,b}".
        final List<String> sortedKeys = Ordering.natural().sortedCopy(searchCriteria.keySet());
        for (final String key : sortedKeys) {
            final List<String> sortedValues = Ordering.natural().sortedCopy(searchCriteria.get(key));
            keyBuilder.append("Filter{").append(key).append("=").append(Joiner.on(",").join(sortedValues)).append("}");
        }
        if (sortCriteria != null) {
            // Sort fields keep their given order, because that order decides the order of the results.
            for (final SortField field : sortCriteria.getSortFields()) {
                // Each sort field adds its name and the first character of its order's toString.
                // For example, name descending gives "Sort{name:D}".
                keyBuilder.append("Sort{").append(field.getFieldName()).append(":").append(field.getSortOrder().toString().charAt(0))
                        .append("}");
            }
        }
        if (page != null) {
            // The page part of the key is whatever Page.toString yields, so two pages share cache
            // entries exactly when their string forms match.
            keyBuilder.append(page);
        }

        return keyBuilder.toString();
    }

    /**
     * @return the cache key of the resource with the given id, as get caches it and persist and
     *         delete drop it
     */
    private static String byIdCacheKey(@Nonnull @NotEmpty final String id) {
        return String.format("get-by-id-%s", id);
    }

    /**
     * Sets the id on a copy of the template, which get, persist and delete share, so concurrent
     * calls cannot expand one another's id.
     */
    private static String expandId(@Nonnull final UriTemplate template, @Nonnull @NotEmpty final String id) {
        return UriTemplate.fromTemplate(template.getTemplate()).set(ID_URL_VAR, id).expand();
    }

    /**
     * gives access to local cache map.
     * 
     * @return the cache if not null.
     */
    protected final Cache<String, Object> getLocalCache() {
        return localCache;
    }

    /**
     * Method to fetch search request Url.
     * 
     * @param searchCriteria
     *            search criteria
     * @param sortCriteria
     *            sort criteria
     * @param page
     *            page spec
     * @param searchResourcesEndPoint
     *            search endpoint
     * @return the search request url
     */
    protected String getEndpointWithQueryParams(@Nonnull final Multimap<String, String> searchCriteria,
            @Nullable final SortCriteria sortCriteria, @Nonnull final Page page,
            @Nonnull @NotEmpty final String searchResourcesEndPoint) {
        try {
            final StringBuilder endpointWithQueryParams = new StringBuilder(searchResourcesEndPoint);

            buildEndpointWithQueryParams(searchCriteria, sortCriteria, page, endpointWithQueryParams);

            final UriTemplate searchEndPointTemplate = UriTemplate.fromTemplate(endpointWithQueryParams.toString());
            populateSearchCriteria(searchCriteria, searchEndPointTemplate);
            populateSortCriteria(sortCriteria, searchEndPointTemplate);
            populatePageCriteria(page, searchEndPointTemplate);
            final String searchRequest = searchEndPointTemplate.expand();

            log.debug("Exploded search request {}", searchRequest);
            return searchRequest;
        } catch (final VariableExpansionException | MalformedUriTemplateException e) {
            log.error("Error occurred while expanding URL template.", e);
            // An expansion failure is thrown synchronously as a ClientException, not through the
            // future. The underlying cause appears only in the log.
            throw new ClientException("Error occurred while expanding URL template.");
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public CheckedFuture<T, ServiceException> get(@Nonnull @NotEmpty final String id, @Nonnull final HttpContext httpContext) {
        // By-id entries use keys such as "get-by-id-42", in the same cache as search results,
        // which are keyed by the "Filter{", "Sort{" and page text.
        final String cacheKey = byIdCacheKey(id);
        T cachedResult = (T) getLocalCache().getIfPresent(cacheKey);
        if (cachedResult != null) {
            log.debug("Found active cache for key {}; using it.", cacheKey);
            return Futures.immediateCheckedFuture(cachedResult);
        }
        final CheckedFuture<T, ServiceException> futureResult = doGet(id, httpContext);
        // The result is cached only when the request succeeds with a resource. A failure, or the
        // null of a 204, leaves the cache untouched, so the next call for the same id asks the
        // server again.
        Futures.addCallback(futureResult, new CachingFutureCallback<T>(getLocalCache(), cacheKey));
        return futureResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public CheckedFuture<T, ServiceException> get(@Nonnull final T resource, @Nonnull final HttpContext httpContext) {
        if (resource.getVersion() == null) {
            return get(resource.getId(), httpContext);
        } else {
            // The version is stored as a weak ETag in the context, e.g. version 7 becomes "W/7".
            // executeWithPrecondition reads the value back from this context attribute, not from
            // the resource.
            httpContext.setAttribute(HttpHeaders.ETAG, "W/" + resource.getVersion());
            try {
                final String url = expandId(getByIdEndpointTemplate, resource.getId());
                return executeWithPrecondition(resource, new HttpGet(url), crudOperationContentType, httpContext);
            } catch (final VariableExpansionException e) {
                log.error("Error occurred while expanding URL template.", e);
                throw new ClientException("Error occurred while expanding URL template.");
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public CheckedFuture<T, ServiceException> add(@Nonnull final T resource, @Nonnull final HttpContext httpContext) {
        return executeWithBody(new HttpPost(addEndpoint), crudOperationContentType, resource, httpContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public CheckedFuture<T, ServiceException> persist(@Nonnull final T resource, @Nonnull final HttpContext httpContext) {
        // The cached copy, if any, is about to be replaced, so the next get asks the server.
        getLocalCache().invalidate(byIdCacheKey(resource.getId()));
        try {
            return executeWithBody(new HttpPut(expandId(updateEndpointTemplate, resource.getId())),
                    crudOperationContentType, resource, httpContext);
        } catch (final VariableExpansionException e) {
            log.error("Error occurred while expanding URL template.", e);
            throw new ClientException("Error occurred while expanding URL template.");
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    @Nonnull
    public CheckedFuture<T, ServiceException> delete(@Nonnull @NotEmpty final String id, @Nonnull final HttpContext httpContext) {
        getLocalCache().invalidate(byIdCacheKey(id));
        try {
            return execute(new HttpDelete(expandId(deleteEndpointTemplate, id)), crudOperationContentType, httpContext);
        } catch (final VariableExpansionException e) {
            log.error("Error occurred while expanding URL template.", e);
            throw new ClientException("Error occurred while expanding URL template.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public CheckedFuture<List<T>, ServiceException> search(@Nonnull final Multimap<String, String> searchCriteria,
            @Nullable final SortCriteria sortCriteria, @Nonnull final Page page, @Nonnull final HttpContext httpContext) {
        return search(searchCriteria, sortCriteria, page, httpContext, crudOperationContentType, searchEndpoint);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CheckedFuture<List<T>, ServiceException> search(final Multimap<String, String> searchCriteria,
            final SortCriteria sortCriteria, @Nonnull final Page page, final HttpContext httpContext,
            final MediaType mediaType, final String searchResourcesEndPoint) {
        final String cacheKey = searchResourcesEndPoint + " " + mediaType + " " + buildSearchKey(searchCriteria, sortCriteria, page);
        List<T> cachedResult = (List<T>) getLocalCache().getIfPresent(cacheKey);
        if (cachedResult != null) {
            log.debug("Found active cache for key {}; using it.", cacheKey);
            return Futures.immediateCheckedFuture(cachedResult);
        }
        final CheckedFuture<List<T>, ServiceException> futureResult =
                execute(new HttpGet(getEndpointWithQueryParams(searchCriteria, sortCriteria, page, searchResourcesEndPoint)), mediaType,
                        httpContext);
        // Same rule as get: only a successful search result is cached, under the key computed
        // before the request was sent. The key starts with the endpoint and media type, so the
        // same criteria sent elsewhere or for another type do not share results.
        Futures.addCallback(futureResult, new CachingFutureCallback<List<T>>(getLocalCache(), cacheKey));
        return futureResult;
    }

    @Nonnull
    protected CheckedFuture<T, ServiceException> doGet(@Nonnull @NotEmpty final String id, @Nonnull final HttpContext httpContext) {
        try {
            return execute(new HttpGet(expandId(getByIdEndpointTemplate, id)), crudOperationContentType, httpContext);
        } catch (final VariableExpansionException e) {
            log.error("Error occurred while expanding URL template.", e);
            throw new ClientException("Error occurred while expanding URL template.");
        }
    }

    /**
     * Executes a request with the given body as the request's entity.
     * 
     * @param request
     *            the request
     * @param contentType
     *            content type
     * @param acceptContentType
     *            accepted content type
     * @param body
     *            body to write
     * @param httpContext
     *            request context
     * @return resulting object
     */
    protected final CheckedFuture executeWithBody(@Nonnull final HttpEntityEnclosingRequestBase request,
            @Nonnull final MediaType contentType, @Nonnull final MediaType acceptContentType, @Nonnull final Object body,
            @Nonnull final HttpContext httpContext) {
        final HttpEntity entity = buildEntity(contentType, body);
        request.setEntity(entity);
        // The Content-Type header comes from the entity, so it reflects the media type the writer
        // reports. That may be more specific than the requested type.
        request.addHeader(entity.getContentType());
        return execute(request, acceptContentType, httpContext);
    }

    /**
     * Executes a request with the given body as the request's entity.
     * 
     * @param request
     *            the request
     * @param contentType
     *            the content type
     * @param body
     *            the object to marshall
     * @param httpContext
     *            request context
     * @return checked future
     */
    protected final CheckedFuture executeWithBody(@Nonnull final HttpEntityEnclosingRequestBase request,
            @Nonnull final MediaType contentType, @Nonnull final Object body, @Nonnull final HttpContext httpContext) {
        final HttpEntity entity = buildEntity(contentType, body);
        request.setEntity(entity);
        request.addHeader(entity.getContentType());
        // The body's media type is also sent as the Accept type, unlike the overload above that
        // takes a separate accept type.
        return execute(request, contentType, httpContext);
    }

    /**
     * Executes a request carrying the ETag stored in the context; a 304
     * response yields the given resource unchanged.
     */
    protected final CheckedFuture executeWithPrecondition(@Nonnull final T resource, @Nonnull final HttpUriRequest request,
            @Nonnull final MediaType contentType, @Nonnull final HttpContext httpContext) {

        final ListenableFuture task = executor.submit(new Callable() {

            @Override
            public Object call() throws Exception {
                final String etag = (String) httpContext.getAttribute(HttpHeaders.ETAG);
                // With no ETag in the context, or only whitespace, the request goes through
                // execute and carries no If-None-Match header.
                if (StringSupport.trimOrNull(etag) == null) {
                    return execute(request, contentType, httpContext);
                }

                request.setHeader(new BasicHeader(HttpHeaders.IF_NONE_MATCH, etag));

                request.setHeader(new BasicHeader(HttpHeaders.ACCEPT, contentType.toString()));

                final HttpResponse response = httpClient.execute(request, httpContext);
                final Object result = handleResponseAndRelease(request, response, httpContext);
                // handle300Response returns the Integer 304 for a Not Modified reply, and equals
                // against the boxed literal matches it. In that case the caller's own resource is
                // returned, because the server found its version current.
                if (result.equals(304)) {
                    return resource;
                } else {
                    return result;
                }
            }
        });
        return Futures.makeChecked(task, ExceptionMapper.INSTANCE);

    }

    /**
     * Executes a generic request.
     * 
     * @param request
     *            request to run
     * @param contentType
     *            content type
     * @param httpContext
     *            request context
     * @return future object
     */
    protected final CheckedFuture execute(@Nonnull final HttpUriRequest request, @Nonnull final MediaType contentType,
            @Nonnull final HttpContext httpContext) {
        final ListenableFuture task = executor.submit(new Callable() {

            @Override
            public Object call() throws Exception {
                // setHeader replaces any Accept header already present, so the request carries
                // exactly one.
                request.setHeader(new BasicHeader(HttpHeaders.ACCEPT, contentType.toString()));
                final HttpResponse response = httpClient.execute(request, httpContext);
                return handleResponseAndRelease(request, response, httpContext);
            }
        });
        // Failures of the task surface as ServiceException through ExceptionMapper when the caller
        // uses checkedGet.
        return Futures.makeChecked(task, ExceptionMapper.INSTANCE);
    }

    final void setEntityReaders(@Nonnull @NonnullElements final List<EntityReader> readers) {
        // Null entries are dropped and order is kept. getEntityReader and getEntityWriter return
        // the first match, so list order decides precedence when several handle a type.
        entityReaders = new ImmutableList.Builder().addAll(Iterables.filter(readers, Predicates.notNull())).build();
    }

    final void setEntityWriters(@Nonnull @NonnullElements final List<EntityWriter> writers) {
        entityWriters = new ImmutableList.Builder().addAll(Iterables.filter(writers, Predicates.notNull())).build();
    }

    final void setHttpClient(@Nonnull final HttpClient client) {
        httpClient = client;
    }

    final void setExecutorService(@Nonnull final ListeningExecutorService service) {
        executor = service;
    }

    final void setCrudContentType(@Nonnull final MediaType contentType) {
        crudOperationContentType = contentType;
    }

    final void setGetByIdEndpointTemplate(@Nonnull final UriTemplate endpoint) {
        // The template must have exactly one variable, and it must be named "id". For example,
        // "/things/{id}" passes, while "/things/{thingId}" or "/things/{id}/{v}" throw
        // ConstraintViolationException when configured.
        getByIdEndpointTemplate = isValidByIdTemplate(endpoint);
    }

    final void setAddEndpoint(@Nonnull @NotEmpty final String endpoint) {
        addEndpoint = endpoint;
    }

    final void setUpdateEndpointTemplate(@Nonnull final UriTemplate endpoint) {
        updateEndpointTemplate = isValidByIdTemplate(endpoint);
    }

    final void setDeleteEndpointTemplate(@Nonnull final UriTemplate endpoint) {
        deleteEndpointTemplate = isValidByIdTemplate(endpoint);
    }

    final void setSearchEndpoint(@Nonnull @NotEmpty final String endpoint) {
        searchEndpoint = endpoint;
    }

    final void configureCache(@Nonnull final CacheSpec config) {

        final CacheBuilder builder = CacheBuilder.newBuilder();

        // A weight limit is used only when both a positive maximum weight and a weigher are given.
        // Otherwise the element count limit applies.
        if (config.getMaxWeight() > 0 && config.getWeigher() != null) {
            builder.maximumWeight(config.getMaxWeight()).weigher(config.getWeigher());
        } else {
            builder.maximumSize(config.getMaxElements());
        }

        // Expiration is in milliseconds and is skipped when zero or negative. Any mode other than
        // AFTER_ACCESS or AFTER_WRITE leaves entries without time-based expiry.
        if (config.getExpiration() > 0) {
            if (config.getExpirationMode() == CacheSpec.ExpirationMode.AFTER_ACCESS) {
                builder.expireAfterAccess(config.getExpiration(), TimeUnit.MILLISECONDS);
            } else if (config.getExpirationMode() == CacheSpec.ExpirationMode.AFTER_WRITE) {
                builder.expireAfterWrite(config.getExpiration(), TimeUnit.MILLISECONDS);
            }
        }
        // This replaces the whole cache, so entries held by the previous cache are not carried
        // over.
        localCache = builder.build();

    }

    /**
     * Returns the template unchanged so the setters can validate and assign in one expression.
     */
    private UriTemplate isValidByIdTemplate(@Nonnull final UriTemplate template) {
        final String[] variables = template.getVariables();
        if (variables.length != 1) {
            throw new ConstraintViolationException("endpoint template must contain a single variable call id");
        }
        if (!ID_URL_VAR.equals(variables[0])) {
            throw new ConstraintViolationException("endpoint template variable must be called id");
        }

        return template;
    }

    /**
     * Builds a request entity writable of the specified object to the given
     * content type.
     * 
     * @param requestedType
     *            content type desired
     * @param body
     *            object to marshall
     * @return the created entity
     */
    private HttpEntity buildEntity(@Nonnull final MediaType requestedType, @Nonnull final Object body) {
        // Throws UnsupportedRequestContentTypeException when no writer accepts the body's class
        // and media type. That happens in the caller's thread, before any task is submitted.
        final EntityWriter entityWriter = getEntityWriter(body.getClass(), requestedType);
        try {
            log.debug("Preparing to write out object of type {} with entity writer of type {}", body.getClass().getName(),
                    entityWriter.getClass().getName());
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final MediaType outputMediaType = entityWriter.write(requestedType, body, output);
            log.debug("Wrote out object of type {} with entity writer of type {}", body.getClass().getName(), entityWriter.getClass()
                    .getName());
            // The entity's content type is parsed from the media type the writer returns, not from
            // the requested one.
            return new ByteArrayEntity(output.toByteArray(), ContentType.parse(outputMediaType.toString()));
        } catch (final EntityWriterException e) {
            log.error("Unable to write out object of type {} with an entity writer of type {}", body.getClass().getName(),
                    entityWriter.getClass().getName(), e);
            throw e;
        }
    }

    /**
     * Converts a response into either an object or something else. Or throws an
     * exception.
     * 
     * @param request
     *            request object
     * @param response
     *            response
     * @param httpContext
     *            request context
     * @return response object
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    private Object handleResponse(@Nonnull final HttpUriRequest request, @Nonnull final HttpResponse response,
            @Nonnull final HttpContext httpContext) {
        log.debug("Processing response of {} from {}", request.getMethod(), httpContext.getAttribute("http.target_host"));
        final StatusLine status = response.getStatusLine();
        final int statusCode = status.getStatusCode();
        log.debug("Response status code was {} with a status reason of {}", statusCode, status.getReasonPhrase());
        // Dispatch by status class. 1xx, and 3xx other than 304, throw
        // UnsupportedStatusCodeException. 304 returns the Integer 304. 2xx returns the
        // unmarshalled body, or null for 204. 4xx throws a ServiceException. 5xx builds one and
        // throws it. Codes outside 100 to 599 throw InvalidResponseStatusException.
        if (statusCode >= 100 && statusCode <= 199) {
            return handle100Response(request, response, httpContext, statusCode);
        } else if (statusCode >= 200 && statusCode <= 299) {
            return handle200Response(request, response, httpContext, statusCode);
        } else if (statusCode >= 300 && statusCode <= 399) {
            return handle300Response(request, response, httpContext, statusCode);
        } else if (statusCode >= 400 && statusCode <= 499) {
            return handle400Exception(request, response, httpContext, statusCode);
        } else if (statusCode >= 500 && statusCode <= 599) {
            throw create500Exception(request, response, httpContext, statusCode);
        } else {
            throw new InvalidResponseStatusException(statusCode);
        }
    }

    /**
     * Handles the response as {@link #handleResponse} does, then consumes the rest of its entity
     * whatever was read, returned or thrown, so the pooled connection is released for the next
     * request.
     */
    private Object handleResponseAndRelease(@Nonnull final HttpUriRequest request, @Nonnull final HttpResponse response,
            @Nonnull final HttpContext httpContext) {
        try {
            return handleResponse(request, response, httpContext);
        } finally {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    private Object handle100Response(@Nonnull final HttpUriRequest request, @Nonnull final HttpResponse response,
            @Nonnull final HttpContext httpContext, int statusCode) {
        throw new UnsupportedStatusCodeException(statusCode);
    }

    private Object handle200Response(@Nonnull final HttpUriRequest request, @Nonnull final HttpResponse response,
            @Nonnull final HttpContext httpContext, int statusCode) {
        // 204 carries no body, so null is returned without touching the entity.
        if (statusCode == 204) {
            log.debug("Response status code of {} indicates no body to read, returning", statusCode);
            return null;
        }
        final HttpEntity responseEntity = response.getEntity();
        final MediaType contentType = getResponseContentType(responseEntity);
        final EntityReader reader = getEntityReader(contentType);
        log.debug("Response entity, of content type {}, is {} bytes in size. Preparing to read it with an entity reader of type {}",
                contentType, responseEntity.getContentLength(), reader.getClass().getName()
                );
        // try-with-resources closes the entity stream once the body has been read, whether or not
        // reading succeeds.
        try (InputStream body = response.getEntity().getContent()) {
            final Object unmarshalledBody = reader.read(contentType, body);
            log.debug("Read body into an object of type {}", unmarshalledBody.getClass().getName());
            return unmarshalledBody;
        } catch (final IOException e) {
            log.error("Unable to read response body", e);
            throw new EntityReaderException("Unable to read response");
        }
    }

    private Object handle300Response(@Nonnull final HttpUriRequest request, @Nonnull final HttpResponse response,
            @Nonnull final HttpContext httpContext, int statusCode) {
        if (statusCode == 304) {
            return statusCode;
        } else {
            throw new UnsupportedStatusCodeException(statusCode);
        }
    }

    private Object handle400Exception(@Nonnull final HttpUriRequest request, @Nonnull final HttpResponse response,
            @Nonnull final HttpContext httpContext, int statusCode) {
        // 401 and 403 become a "framework:security" ServiceException with the reason phrase as
        // message, and no body is read. Every other 4xx body must be readable as an
        // HttpServiceError.
        if (statusCode == 403 || statusCode == 401) {
            throw new ServiceException("framework:security", response.getStatusLine().getReasonPhrase());
        } else {
            final EntityReader entityReader = getEntityReader(JsonpSupport.HTTP_SERVICE_ERROR_V1_MEDIA_TYPE);
            try {
                final InputStream content = response.getEntity().getContent();
                final HttpServiceError error =
                        (HttpServiceError) entityReader.read(JsonpSupport.HTTP_SERVICE_ERROR_V1_MEDIA_TYPE, content);

                throw new ServiceException(error.getApiStatusCode(), error.getApiMessage());
            } catch (final IOException e) {
                log.error("Unable to read response body", e);
                throw new EntityReaderException("Unable to read response");
            }
        }

    }

    private ServiceException create500Exception(@Nonnull final HttpUriRequest request, @Nonnull final HttpResponse response,
            @Nonnull final HttpContext httpContext, int statusCode) {
        final EntityReader entityReader = getEntityReader(JsonpSupport.HTTP_SERVICE_ERROR_V1_MEDIA_TYPE);
        try {
            final InputStream content = response.getEntity().getContent();
            final HttpServiceError error = (HttpServiceError) entityReader.read(JsonpSupport.HTTP_SERVICE_ERROR_V1_MEDIA_TYPE, content);

            return new ServiceException(error.getApiStatusCode(), error.getApiMessage());
        } catch (final IOException e) {
            log.error("Unable to read response body", e);
        }
        // Reached only when reading the error body fails. The EntityReaderException is returned
        // where a ServiceException is expected, so it is a ServiceException subtype and
        // ExceptionMapper passes it through unchanged.
        return new EntityReaderException("Unable to read response");
    }

    /**
     * Used to locate the proper writer for a given object and content type.
     */
    private EntityWriter getEntityWriter(final Class<?> clazz, final MediaType contentType) {
        for (final EntityWriter writer : entityWriters) {
            if (writer.isWritable(clazz, contentType)) {
                return writer;
            }
        }
        throw new UnsupportedRequestContentTypeException(contentType);
    }

    /**
     * Gets the content type from the response headers.
     * 
     * @param responseEntity
     *            response to parse
     * @return content type
     */
    @Nonnull
    private MediaType getResponseContentType(@Nonnull final HttpEntity responseEntity) {
        // A missing, blank or unparsable Content-Type all end in
        // InvalidResponseContentTypeException, because without a media type no reader can be
        // chosen.
        final Header contentTypeHeader = responseEntity.getContentType();
        if (contentTypeHeader == null) {
            log.warn("Invalid response from server, no Content-Type header present");
            throw new InvalidResponseContentTypeException();
        }
        final String contentType = StringSupport.trimOrNull(contentTypeHeader.getValue());
        if (contentType == null) {
            log.warn("Invalid response from server, Content-Type header was present but empty");
            throw new InvalidResponseContentTypeException();
        }

        try {
            final MediaType mediaType = MediaType.parse(contentType);
            log.debug("Content type of response is {}", contentType);
            return mediaType;
        } catch (final IllegalArgumentException e) {
            log.warn("Invalid response from server, Content-Type header had the unparsable value of {}", contentType);
            throw new InvalidResponseContentTypeException(contentType);
        }
    }

    /**
     * Used to locate the proper reader for a given content type.
     */
    private EntityReader getEntityReader(final MediaType contentType) {
        for (final EntityReader reader : entityReaders) {
            if (reader.isReadable(contentType)) {
                return reader;
            }
        }
        // Thrown when no configured reader accepts the media type. This includes the error media
        // type used for 4xx and 5xx bodies.
        throw new UnsupportedResponseContentTypeException(contentType);
    }

    /**
     * used to map guava checked future errors to service exceptions.
     * 
     */
    private static class ExceptionMapper implements Function<Exception, ServiceException> {

        /**
         * Default instance.
         */
        public static final ExceptionMapper INSTANCE = new ExceptionMapper();

        @Override
        public ServiceException apply(final Exception input) {

            Throwable e = input;
            // Walks the cause chain until a ServiceException turns up, so a ServiceException
            // thrown inside a submitted task reaches the caller as itself rather than wrapped by
            // the future. Any other failure becomes a ClientException carrying the message of the
            // innermost cause.
            while (!(e instanceof ServiceException) && e.getCause() != null) {
                e = e.getCause();
            }
            if (e instanceof ServiceException) {
                return (ServiceException) e;
            }
            return new ClientException(e.getMessage());
        }

    }
}
