package com.beldero.core.http.service.client;

import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.constraint.Nullable;
import com.beldero.core.support.httpclient.HttpClientBuilder;
import com.beldero.core.support.primitive.StringSupport;
import com.google.common.util.concurrent.MoreExecutors;

import java.nio.charset.Charset;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;

/** Provides base functionality for creating HTTP clients for a service. */
public abstract class BaseResourceClientFactory<B extends BaseResourceClientBuilder<B, C>, C extends BaseResourceClient<?>> {

    /** The single, pre-filtered client instance. */
    private volatile C client;

    /** The service base endpoint URI - everything above the JAX-RS resource path (protocol, host etc). */
    private final String serviceBaseUrl;

    /** The source address / nic to bind from. */
    private String sourceAddress;

    /** Socket timeout in millis. */
    private Integer socketTimeout;

    /** The socket I/O buffer size (in bytes). */
    private Integer socketBufferSize;

    /** Connection timeout in millis. */
    private Integer connectionTimeout;

    /** Connection close after response. */
    private Boolean connectionCloseAfterResponseEnabled;

    /** Automatically follow redirects. */
    private Boolean followRedirects;

    /** Maximum number of redirects to follow. */
    private int maxRedirects = 5;

    /** Java cookies enabled. */
    private Boolean cookiesEnabled;

    /** Content compression enabled. */
    private Boolean contentCompressionEnabled;

    /** content chart-set to use. */
    private Charset contentCharSet;

    /** The maximum number of concurrent requests to send. */
    private Integer maxConcurrentRequests = 100;

    /** Cache configuration. */
    private CacheSpec cacheSpec;

    /** HTTP proxy configuration. */
    private HttpProxySpec proxySpec;

    /**
     * Constructor.
     * 
     * @param serviceUrl the endpoint URL for the service, not empty
     */
    public BaseResourceClientFactory(@Nonnull final String serviceUrl) {
        // The URL is not validated here. A null URL only fails when create() builds the endpoints.
        serviceBaseUrl = serviceUrl;
    }

    /**
     * Populates a builder with the base factory values.
     * 
     * @param builder builder used to create the client
     * @return the builder instance set with the base factory values
     */
    @Nonnull protected B populateBaseBuilder(@Nonnull final B builder) {
        // Each call builds a new HttpClient and a new thread pool. create() calls this at most
        // once per successful build.
        builder.setServiceBaseUrl(getServiceBaseUrl());
        builder.setHttpClient(buildHttpClient());
        // newFixedThreadPool rejects a size of zero or less, and a null max fails on unboxing. The
        // default of 100 also caps connections in buildHttpClient, so threads and connections
        // match.
        builder.setExecutorService(MoreExecutors
                .listeningDecorator(Executors.newFixedThreadPool(getMaxConcurrentRequests())));
        // A null cache spec is ignored by the builder's setter.
        builder.setCacheSpec(getCacheSpec());
        return builder;
    }


    /** @param builder HTTP client builder */
    protected void setConnectionOptions(final HttpClientBuilder builder) {
        // Options left null keep the HttpClientBuilder defaults.
        if (connectionTimeout != null) {
            builder.setConnectionTimeout(connectionTimeout);
        }
        if (connectionCloseAfterResponseEnabled != null) {
            builder.setConnectionClosedAfterResponse(connectionCloseAfterResponseEnabled);
        }
    }

    /** @param builder HTTP client builder */
    protected void setSocketOptions(final HttpClientBuilder builder) {
        if (socketTimeout != null) {
            builder.setSocketTimeout(socketTimeout);
        }
        if (socketBufferSize != null) {
            builder.socketBufferSize(socketBufferSize);
        }
    }

    /**
     * Builds and configures the HTTP client instance, using the factory values, that will be injected on to each resource client.
     * 
     * @return A configured HTTP client
     */
    @Nonnull protected HttpClient buildHttpClient() {
        final HttpClientBuilder builder = new HttpClientBuilder();

        setSocketOptions(builder);
        setConnectionOptions(builder);

        if (maxConcurrentRequests != null) {
            builder.setMaxConnections(maxConcurrentRequests);
        }

        if (sourceAddress != null) {
            builder.setSourceAddress(sourceAddress);
        }

        // maxRedirects (default 5) is applied only when followRedirects has been set explicitly.
        if (followRedirects != null) {
            builder.setFollowRedirects(followRedirects);
            builder.setMaxRedirects(maxRedirects);
        }

        if (cookiesEnabled != null) {
            builder.setCookiesEnabled(cookiesEnabled);
        }

        if (contentCompressionEnabled != null) {
            builder.setContentCompressionEnabled(contentCompressionEnabled);
        }

        if (proxySpec != null) {
            builder.setConnectionProxyHost(proxySpec.getHost());
            builder.setConnectionProxyPort(proxySpec.getPort());
            // Credentials are set only when the username is non-blank after trimming. The
            // untrimmed username and password are what get passed.
            if (StringSupport.trimOrNull(proxySpec.getUsername()) != null) {
                builder.setConnectionProxyUsername(proxySpec.getUsername());
                builder.setConnectionProxyPassword(proxySpec.getPassword());
            }
        }

        // Interceptors are added before populateHttpClientBuilder runs, so subclasses receive a
        // builder that already has them.
        builder.addSpanInterceptor("X-Span", "X-Trace");
        builder.addXRealmInterceptor();
        builder.addXRequestorInterceptor();
        builder.addXRequestorApplicationInterceptor();

        // The subclass hook must return the builder to be built, normally the same instance.
        return populateHttpClientBuilder(builder).build();
    }

    /**
     * Given the base HTTP client builder, populate it with any additional information for the specific JAX-RS client implementation.
     * 
     * <br/>
     * <br/>
     * <b>Note</b> - the populated builder will be returned.
     * 
     * @param builder the base HTTP client builder
     * @return the configured HTTP client builder
     */
    @Nonnull protected HttpClientBuilder populateHttpClientBuilder(@Nonnull final HttpClientBuilder builder) {
        return builder;
    }

    /** @return a new instance of the JAX-RS client builder */
    @Nonnull protected abstract B newBuilder();

    /**
     * Builds an instance of the JAX-RS client using a pre-built builder.
     * 
     * @param builder builder used to create the JAX-RS client instance
     * @return client a JAX-RS client instance
     */
    @Nonnull protected abstract C buildResourceClient(@Nonnull final B builder);

    /**
     * Creates the resource client once and returns the same instance on later calls.
     * 
     * @return the resource client
     */
    public C create() {
        // Double-checked locking. The volatile field makes a published client visible fully built,
        // and the local copy reads it once on the fast path.
        C instance = client;
        if (instance == null) {
            synchronized (this) {
                instance = client;
                if (instance == null) {
                    // Records this factory for the current thread before building, so clients
                    // created during construction can reach it via getClientFactory. It is not
                    // cleared afterwards.
                    ClientInitializationContext.setClientFactory(this);
                    final B builder = populateBaseBuilder(newBuilder());
                    instance = buildResourceClient(builder);
                    // Assigned only after a successful build. If building throws, client stays
                    // null and the next call tries again.
                    client = instance;
                }
            }
        }

        return instance;
    }

    /** @return the sourceAddress */
    @Nullable public final String getSourceAddress() {
        return sourceAddress;
    }

    /**
     * @param address the sourceAddress to set
     */
    @Nonnull public final BaseResourceClientFactory<B, C> setSourceAddress(@Nonnull final String address) {
        sourceAddress = address;
        return this;
    }

    /** @return the socketTimeout */
    @Nullable public final Integer getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * @param timeout the socketTimeout to set
     */
    public final BaseResourceClientFactory<B, C> setSocketTimeout(@Nonnull final Integer timeout) {
        socketTimeout = timeout;
        return this;
    }

    /** @return the socketBufferSize */
    @Nullable public final Integer getSocketBufferSize() {
        return socketBufferSize;
    }

    /**
     * @param bufferSize the socketBufferSize to set
     */
    public final BaseResourceClientFactory<B, C> setSocketBufferSize(@Nonnull final Integer bufferSize) {
        socketBufferSize = bufferSize;
        return this;
    }

    /** @return the connectionTimeout */
    @Nullable public final Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * @param timeout the connectionTimeout to set
     */
    public final BaseResourceClientFactory<B, C> setConnectionTimeout(@Nonnull final Integer timeout) {
        connectionTimeout = timeout;
        return this;
    }

    /** @return the connectionCloseAfterResponseEnabled */
    @Nullable public final Boolean getConnectionCloseAfterResponseEnabled() {
        return connectionCloseAfterResponseEnabled;
    }

    /**
     * @param enabled the connectionCloseAfterResponseEnabled to set
     */
    public final BaseResourceClientFactory<B, C> setConnectionCloseAfterResponseEnabled(@Nonnull final Boolean enabled) {
        connectionCloseAfterResponseEnabled = enabled;
        return this;
    }

    /** @return the followRedirects */
    @Nullable public final Boolean getFollowRedirects() {
        return followRedirects;
    }

    /**
     * @param enabled the followRedirects to set
     */
    public final BaseResourceClientFactory<B, C> setFollowRedirects(@Nonnull final Boolean enabled) {
        followRedirects = enabled;
        return this;
    }

    /** @return max redirect chain length */
    @Nullable public final int getMaxRedirects() {
        return maxRedirects;
    }

    /**
     * @param max the maximum number of redirects to follow
     */
    public final BaseResourceClientFactory<B, C> setMaxRedirects(@Nonnull final int max) {
        maxRedirects = max;
        return this;
    }

    /** @return the cookiesEnabled */
    @Nullable public final Boolean getCookiesEnabled() {
        return cookiesEnabled;
    }

    /**
     * @param enabled the cookiesEnabled to set
     */
    public final BaseResourceClientFactory<B, C> setCookiesEnabled(@Nonnull final Boolean enabled) {
        cookiesEnabled = enabled;
        return this;
    }

    /** @return the contentCompressionEnabled */
    @Nullable public final Boolean getContentCompressionEnabled() {
        return contentCompressionEnabled;
    }

    /**
     * @param enabled the contentCompressionEnabled to set
     */
    public final BaseResourceClientFactory<B, C> setContentCompressionEnabled(final @Nonnull Boolean enabled) {
        contentCompressionEnabled = enabled;
        return this;
    }

    /** @return the contentCharSet */
    @Nullable public final Charset getContentCharSet() {
        return contentCharSet;
    }

    /**
     * @param charset the contentCharSet to set
     */
    public final BaseResourceClientFactory<B, C> setContentCharSet(@Nonnull final Charset charset) {
        contentCharSet = charset;
        return this;
    }

    /** @return maximum number of concurrent requests */
    @Nullable public final Integer getMaxConcurrentRequests() {
        return maxConcurrentRequests;
    }

    /** @param max maximum number of concurrent requests, not null */
    @Nonnull public final BaseResourceClientFactory<B, C> setMaxConcurrentRequests(@Nonnull final Integer max) {
        maxConcurrentRequests = max;
        return this;
    }

    /** @return the cache config. */
    public final CacheSpec getCacheSpec() {
        return cacheSpec;
    }

    /**
     * @param config the cache config.
     */
    @Nonnull public final BaseResourceClientFactory<B, C> setCacheSpec(@Nonnull final CacheSpec config) {
        cacheSpec = config;
        return this;
    }

    /** @return the HTTP proxy config. */
    public final HttpProxySpec getHttpProxySpec() {
        return proxySpec;
    }

    /**
     * @param config the HTTP proxy config.
     */
    @Nonnull public final BaseResourceClientFactory<B, C> setHttpProxySpec(@Nonnull final HttpProxySpec config) {
        proxySpec = config;
        return this;
    }

    /**
     * @return the serviceBaseUrl
     */
    @Nonnull public final String getServiceBaseUrl() {
        return serviceBaseUrl;
    }
}
