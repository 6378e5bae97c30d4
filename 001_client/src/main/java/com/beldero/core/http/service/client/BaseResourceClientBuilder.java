package com.beldero.core.http.service.client;

import com.beldero.core.http.service.core.io.EntityReader;
import com.beldero.core.http.service.core.io.EntityWriter;
import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.constraint.NonnullElements;
import com.beldero.core.support.constraint.NotEmpty;
import com.damnhandy.uri.template.MalformedUriTemplateException;
import com.damnhandy.uri.template.UriTemplate;
import com.damnhandy.uri.template.UriTemplateBuilder;
import com.damnhandy.uri.template.VariableExpansionException;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.client.HttpClient;

/** Base builder for {@link BaseResourceClient}s. */
public abstract class BaseResourceClientBuilder<B extends BaseResourceClientBuilder, C extends BaseResourceClient> {

    /** Http client. */
    private HttpClient httpClient;

    /** Internal executor service for async callbacks from asynch client futures. */
    private ListeningExecutorService executor;

    /** The service base endpoint URI - everything above the JAX-RS resource path (protocol, host etc). */
    private String serviceBaseUrl;

    /** The registered entity readers. */
    private List<EntityReader> entityReaders = new ArrayList<>();

    /** The registered entity writers. */
    private List<EntityWriter> entityWriters = new ArrayList<>();

    /** Cache configuration. */
    private CacheSpec cacheSpec;

    /** HTTP proxy configuration. */
    private HttpProxySpec proxySpec;

    /** @return the httpClient */
    protected final HttpClient getHttpClient() {
        return httpClient;
    }

    /** @param client HttpClient to set, never null */
    @Nonnull public final B setHttpClient(@Nonnull final HttpClient client) {
        httpClient = client;
        // Unchecked cast that returns this typed as the subclass B, so chained calls keep the
        // concrete builder's own methods. It is only sound when B is the subclass itself.
        return (B) this;
    }

    /** @return the executor service. */
    protected final ListeningExecutorService getExecutorService() {
        return executor;
    }

    /** @param service executor service. */
    @Nonnull public final B setExecutorService(@Nonnull final ListeningExecutorService service) {
        executor = service;
        return (B) this;
    }

    /** @return the serviceBaseUrl */
    protected final String getServiceBaseUrl() {
        return serviceBaseUrl;
    }

    /** @param url Base endpoint URL for the service resource, not empty */
    @Nonnull public final B setServiceBaseUrl(@Nonnull @NotEmpty final String url) {
       serviceBaseUrl = url;
       return (B) this;
    }

    /** @return the entityReaders */
    public final List<EntityReader> getEntityReaders() {
        return entityReaders;
    }

    /** @param readers readers to set */
    public final B setEntityReaders(final Collection<EntityReader> readers) {
        // Null entries are dropped first, so the stored list meets the non-null-elements rule. The
        // result is a new ArrayList, so later adds never touch the caller's collection.
        final List<EntityReader> filtered = Lists.newArrayList(Iterables.filter(readers, Predicates.notNull()));
        // The argument is statically a List, so this resolves to the List overload rather than
        // calling itself.
        return setEntityReaders(filtered);
    }

    /** @param readers list of entity readers to set, can not be null */
    public final B setEntityReaders(@Nonnull @NonnullElements final List<EntityReader> readers) {
        // The list is kept by reference, so later addEntityReader calls append to the caller's
        // list.
        entityReaders = readers;
        return (B) this;
    }

    /** @param reader a single entity reader to add */
    public final B addEntityReader(final EntityReader reader) {
        // Null readers are ignored rather than stored.
        if (reader != null) {
            entityReaders.add(reader);
        }
        return (B) this;
    }

    /** @return list of registered entity writers */
    public final List<EntityWriter> getEntityWriters() {
        return entityWriters;
    }

    /** @param writers entity writers to set */
    public final B setEntityWriters(final Collection<EntityWriter> writers) {
        // Same null filtering and fresh copy as for readers.
        final List<EntityWriter> filtered = Lists.newArrayList(Iterables.filter(writers, Predicates.notNull()));
        return setEntityWriters(filtered);
    }

    /** @param writers list of entity writers to set, can not be null */
    public final B setEntityWriters(@Nonnull @NonnullElements final List<EntityWriter> writers) {
        entityWriters = writers;
        return (B) this;
    }

    /** @param writer a single entity writer to add */
    public final B addEntityWriter(final EntityWriter writer) {
        if (writer != null) {
            entityWriters.add(writer);
        }
        return (B) this;
    }

    /** @return the cacheSpec */
    protected final CacheSpec getCacheSpec() {
        return cacheSpec;
    }

    /**
     * @param config the cacheSpec to set
     */
    public final B setCacheSpec(final CacheSpec config) {
        // Null keeps the previous config, so once a cache spec is set it cannot be cleared here.
        if (config != null) {
            cacheSpec = config;
        }
        return (B) this;
    }

    /** @return the proxySpec */
    protected final HttpProxySpec getHttpProxySpec() {
        return proxySpec;
    }

    /**
     * @param config the proxySpec to set
     */
    public final B setHttpProxySpec(final HttpProxySpec config) {
        // Null keeps the previous proxy config.
        if (config != null) {
            proxySpec = config;
        }
        return (B) this;
    }

    /**
     * The resource collection path (static part of a path) to the resource collection.
     * 
     * @return resource collection path
     */
    @Nonnull protected abstract String getResourceCollectionPath();

    /**
     * The media type the service uses to represent the resources.
     * 
     * @return resource representation
     */
    @Nonnull protected abstract MediaType getResourceRepresentation();

    /**
     * Populates the generic base client options on the client.
     * 
     * <br/>
     * <br/>
     * <b>Including</b>
     * <ul>
     * <li>The entity readers/writers</li>
     * <li>The HTTP client</li>
     * <li>An interal executor service</li>
     * <li>CRUD URL endpoints</li>
     * <li>CRUD Mime representation</li>
     * </ul>
     * 
     * @param client client to populate
     * @return configured client
     */
    protected C populateBaseBuilder(final C client) {
        // The builder's own lists are passed to the client, not copies.
        client.setEntityReaders(entityReaders);
        client.setEntityWriters(entityWriters);
        client.setHttpClient(httpClient);
        client.setExecutorService(executor);
        // The subclass hook is called at build time, so it must return a non-null type by then.
        client.setCrudContentType(getResourceRepresentation());
        // Without a cache spec, configureCache is never called.
        if (cacheSpec != null) {
            client.configureCache(cacheSpec);
        }
        // Endpoints are set last. A missing base URL throws here, after the other options have
        // already been applied to the client.
        setCrudEndpoints(client);
        return client;
    }

    /**
     * Populates the endpoint variables for CRUD operations for the resource.
     * 
     * @param client client to populate
     */
    private void setCrudEndpoints(final C client) {
        // Only null is rejected here. An empty string passes this check.
        if (serviceBaseUrl == null) {
            throw new IllegalStateException("No service base URL has not been specified");
        }

        UriTemplate serviceCollectionBase;
        try {
            serviceCollectionBase =
                    UriTemplate.buildFromTemplate(serviceBaseUrl).literal(getResourceCollectionPath()).build();

            // Expanding without variables yields the fixed collection URL, which add and search
            // share.
            client.setAddEndpoint(serviceCollectionBase.expand());
            client.setSearchEndpoint(serviceCollectionBase.expand());
            UriTemplate byIdTemplate =
                    UriTemplate.buildFromTemplate(serviceCollectionBase).path(UriTemplateBuilder.var(BaseResourceClient.ID_URL_VAR)).build();

            // Get, update and delete share this single template instance.
            client.setGetByIdEndpointTemplate(byIdTemplate);
            client.setUpdateEndpointTemplate(byIdTemplate);
            client.setDeleteEndpointTemplate(byIdTemplate);

        } catch (final MalformedUriTemplateException e) {
            // Template errors are rethrown unchecked, so build() declares no checked exceptions.
            throw new IllegalStateException("Error creating service endpoint templates", e);
        } catch (VariableExpansionException e) {
            throw new IllegalStateException("Error rendering static service endpoints", e);
        }
    }

    /** @return the built resource client */
    public abstract C build();
}
