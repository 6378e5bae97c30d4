package com.beldero.core.support.httpclient;

import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.constraint.NonnullElements;
import com.beldero.core.support.constraint.NotEmpty;
import com.beldero.core.support.constraint.NotThreadSafe;
import com.beldero.core.support.constraint.Nullable;
import com.beldero.core.support.constraint.NullableElements;
import com.beldero.core.support.constraint.Unmodifiable;
import com.google.common.base.Charsets;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * Builder for constructing a <code>HttpClient</code>. Allows control of parameters only supported in version 4 of the
 * Apache httpclient. This class should be used rather than the org.apache.http.impl.client.HttpClientBuilder class.
 *
 * <p/> By default this builder validates server certificates against the platform's default trust store. In order
 * to deploy a system working with self-signed certificates from the server, the
 * user will likely have to import the server certificates into a trust store, and establish a trust relationship
 * between their service and the server, supplying a matching context with {@link #setSslContext(SSLContext)}.
 *
 */
@NotThreadSafe
public class HttpClientBuilder {

    /**
     * Null means no local address is bound.
     */
    private InetAddress sourceAddress;

    // 5 Second default (5000 ms).
    private int socketTimeout = 5000;

    // 8 KB default.
    private int socketBufferSize = 8 * 1024;

    /**
     * Null means the Apache default SSL setup is used at build time.
     */
    private SSLContext sslContext;

    // 5 Second default (5000 ms).
    private int connectionTimeout = 5000;

    /**
     * Used as both the total pool size and the per-route limit.
     */
    private int connectionMax = 100;

    // By default we will close the connection after every request.
    private boolean connectionCloseAfterResponseEnabled = true;

    /**
     * Proxy host.
     */
    private String connectionProxyHost;

    /**
     * Proxy port.
     */
    private int connectionProxyPort;
    
    /**
     * Proxy username.
     */
    private String connectionProxyUsername;
    
    /**
     * Proxy password.
     */
    private String connectionProxyPassword;
    
    /**
     * Follow redirect status.
     */
    private boolean followRedirects = true;

    /**
     * Number of times to follow redirects.
     */
    private int maxRedirects = 5;

    /**
     * By default cookies are disabled.
     */
    private boolean cookiesEnabled = false;

    /**
     * Optional cookie store.
     */
    private CookieStore cookieStore;

    /**
     * Compress and decompress.
     */
    private boolean contentCompressionEnabled = true;

    /**
     * No setter exists; this is the charset handed to the connection config.
     */
    private Charset contentCharSet = Charsets.UTF_8;

    private String userAgent = "Beldero Apache-HttpClient";

    /**
     * Holds no nulls. add* calls skip equal duplicates, but set* calls keep any duplicates in the
     * list given.
     */
    private List<HttpRequestInterceptor> requestInterceptors = new ArrayList<>();

    private List<HttpResponseInterceptor> responseInterceptors = new ArrayList<>();

    public HttpClientBuilder() {
        // Building the context here means a JSSE failure surfaces as IllegalStateException from
        // the constructor, even for callers who later replace it with setSslContext.
        sslContext = buildSSLContext();
    }

    /**
     * Source IP address for the request.
     * 
     * @return the source address, or null if none is set.
     */
    @Nullable
    protected final InetAddress getSourceAddress() {
        return sourceAddress;
    }

    /**
     * Set the source IP address of the request. Be certain that this is a valid local address, or all requests will
     * fail.
     * 
     * @param address
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setSourceAddress(@NotEmpty @Nonnull String address) {
        try {
            // A host name here is resolved immediately, so this can block on DNS. A failure to
            // resolve is rethrown as IllegalArgumentException.
            this.sourceAddress = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Set the source IP address of the request. Be certain that this is a valid local address, or all requests will
     * fail.
     * 
     * @param address
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setSourceInetAddress(@Nonnull InetAddress address) {
        // No null check is made. Null clears the source address, and the request config then
        // leaves the local address unset.
        this.sourceAddress = address;
        return this;
    }

    /**
     * Current socket timeout in milliseconds.
     * 
     * @returns socketTimeout
     */
    protected final int getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * Set socket timeout in milliseconds.
     * 
     * @param timeout
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setSocketTimeout(int timeout) {
        this.socketTimeout = timeout;
        return this;
    }

    /**
     * Set socket timeout for the given <code>TimeUnit</code>.
     *
     * @param time length of time before timeout occurs.
     * @param unit <code>TimeUnit</code> the socket timeout is expressed as.
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setSocketTimeoutByTimeUnit(int time, @Nonnull TimeUnit unit) {
        // Goes through the same clamping as the plain setter path: values past Integer.MAX_VALUE
        // are capped, and sub-millisecond values become 0.
        this.socketTimeout = toIntMilliseconds(time, unit);
        return this;
    }

    /**
     * Current ssl context.
     * 
     * @return sslContext
     */
    @Nullable
    protected final SSLContext getSslContext() {
        return sslContext;
    }

    /**
     * Set an {@link SSLContext} for HTTPS connections.
     * 
     * @param context the <code>SSLContext</code>. May be null to use the client's default.
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setSslContext(SSLContext context) {
        // Null is allowed and makes createClientBuilder skip setting a context.
        this.sslContext = context;
        return this;
    }

    /**
     * Current socket buffer size in bytes.
     * 
     * @returns socket buffer size
     */
    protected final int getSocketBufferSize() {
        return socketBufferSize;
    }

    /**
     * Specifies the buffer size of the underlying connection buffers.
     *
     * @param size default value is 8K.
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder socketBufferSize(int size) {
        // The value is passed to ConnectionConfig unchecked.
        this.socketBufferSize = size;
        return this;
    }

    /**
     * Get the current connection timeout in milliseconds.
     *
     * @returns connectionTimeout.
     */
    protected final int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Set timeout in milliseconds for obtaining a connection from the connection manager.
     * 
     * @param timeout
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setConnectionTimeout(int timeout) {
        this.connectionTimeout = timeout;
        return this;
    }

    /**
     * Set connection timeout for the given <code>TimeUnit</code>.
     *
     * @param time length of time before timeout occurs.
     * @param unit <code>TimeUnit</code> the connection timeout is expressed as.
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setConnectionTimeoutByTimeUnit(int time, @Nonnull TimeUnit unit) {
        // Clamped the same way; the result is used as the pool lease timeout.
        this.connectionTimeout = toIntMilliseconds(time, unit);
        return this;
    }

    /**
     * Maximum number of connections that will be allowed by this client.
     * 
     * @return max
     */
    protected final int getMaxConnections() {
        return connectionMax;
    }

    /**
     * Maximum number of connections that will be allowed by this client.
     * 
     * @param max maximum number of connections
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setMaxConnections(int max) {
        // The value is applied to both the total and the per-route limit at build time.
        this.connectionMax = max;
        return this;
    }

    /**
     * Is content compression enabled?
     * 
     * @return true if enabled, false otherwise.
     */
    protected final boolean isContentCompressionEnabled() {
        return contentCompressionEnabled;
    }

    /**
     * Add handling of gzip and deflate encoding. When disabled, content compression is turned off on the underlying
     * client.
     * 
     * @param enabled true if the request will prepare for a compressed response.
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setContentCompressionEnabled(boolean enabled) {
        this.contentCompressionEnabled = enabled;
        return this;
    }

    /**
     * Is connection being automatically closed when a response is received?
     * 
     * @return true if enabled, false otherwise.
     */
    protected final boolean isConnectionClosedAfterResponse() {
        return connectionCloseAfterResponseEnabled;
    }

    /**
     * Adds a RequestConnectionCloseInterceptor that enables closing the connection after receiving a response.
     * 
     * @param isClosed true if the connection will be closed when the response is returned from the remote host and
     *        the client is done with it.
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setConnectionClosedAfterResponse(boolean isClosed) {
        this.connectionCloseAfterResponseEnabled = isClosed;
        return this;
    }

    /**
     * Proxy host.
     * 
     * @return host name or ip address of the proxy server.
     */
    protected final String getConnectionProxyHost() {
        return connectionProxyHost;
    }

    /**
     * Proxy host.
     * 
     * @param host proxy host.
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setConnectionProxyHost(String host) {
        this.connectionProxyHost = host;
        return this;
    }

    /**
     * Proxy port.
     * 
     * @return host port
     */
    protected final int getConnectionProxyPort() {
        return connectionProxyPort;
    }

    /**
     * Proxy port.
     * 
     * @param port proxy port
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setConnectionProxyPort(int port) {
        this.connectionProxyPort = port;
        return this;
    }

    /**
     * Proxy username.
     * @return proxy username.
     */
    protected final String getConnectionProxyUsername() {
        return connectionProxyUsername;
    }
    
    /**
     * Proxy username.
     * @param username proxy username.
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setConnectionProxyUsername(String username) {
        this.connectionProxyUsername = username;
        return this;
    }

    /**
     * Proxy password.
     * @return proxy password.
     */
    protected final String getConnectionProxyPassword() {
        return connectionProxyPassword;
    }
    
    /**
     * Proxy password.
     * @param password proxy password.
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setConnectionProxyPassword(String password) {
        this.connectionProxyPassword = password;
        return this;
    }
    
    /**
     * Add an interceptor to place the span id and trace id into the named headers prior to sending a request.
     * 
     * @param spanHeaderName header name that will contain the SpanId.
     * @param traceHeaderName header name that will contain the TraceId.
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder addSpanInterceptor(@Nonnull @NotEmpty String spanHeaderName,
            @Nonnull @NotEmpty String traceHeaderName) {
        return this.addRequestInterceptor(new SpanInterceptor(traceHeaderName, spanHeaderName));
    }

    /**
     * Add an interceptor to scribble a user name into the {@code X-REQUESTOR }header prior to sending a request.
     *
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder addXRequestorInterceptor() {
        return this.addRequestInterceptor(new XRequestorInterceptor());
    }

    /**
     * Add an interceptor to scribble an application name into a request header prior to sending a request.
     *
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder addXRequestorApplicationInterceptor() {
        return this.addRequestInterceptor(new XRequestorApplicationInterceptor());
    }

    /**
     * Add an interceptor to scribble a valid resource host name into the {@code X-REALM} header prior to sending a request.
     *
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder addXRealmInterceptor() {
        return this.addRequestInterceptor(new XRealmInterceptor());
    }

    /**
     * Add an interceptor to provide an auth token into the {@code Authorization } header prior to sending a request.
     * 
     * @param tokenSupplier method for obtaining an authentication token to place on the {@code Authorization} header of
     *        a request to authenticate a user.
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder addAuthorizationTokenInterceptor(@Nonnull Supplier<String> tokenSupplier) {
        return this.addRequestInterceptor(new AuthorizationTokenInterceptor(tokenSupplier));
    }

    /**
     * Determine if the client will follow redirects.
     *
     * @return true if client will follow redirects, false if it won't. 
     */
    protected final boolean isFollowRedirects() {
        return followRedirects;
    }
    
    /**
     * Set to follow redirects.
     * 
     * @param follow flag to determine if this client will follow redirects.
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setFollowRedirects(boolean follow) {
        this.followRedirects = follow;
        return this;
    }
    
    /** 
     * @return the max number of allowable redirects.
     */
    public final int getMaxRedirects() {
        return this.maxRedirects;
    }
    
    /**
     * Set the maximum number of redirects that this client will follow. The default is 5.
     * 
     * @param maxRedirects maximum number of redirects.
     * @return this builder instance, for method chaining.
     */
    public final HttpClientBuilder setMaxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
        return this;
    }
    
    /**
     * Determine if this client will handle cookies.
     * 
     * @return true if cookies are enabled, false otherwise.
     */
    protected final boolean isCookiesEnabled() {
        return cookiesEnabled;
    }
    /**
     * Enable handling of cookies during requests.
     * When <code>true</code> a <code>org.apache.http.impl.client.BasicCookieStore</code> is created 
     * unless a the default <code>cookieStore</code> is provided with {@link #withCookieStore(CookieStore)} 
     * 
     * @param enabled flag to determine if this client will handle cookies.
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setCookiesEnabled(boolean enabled) {
        this.cookiesEnabled = enabled;
        return this;
    }

    /**
     * Are there any request interceptors?
     * 
     * @return list of request interceptors.
     */
    @Nonnull
    @NotEmpty
    @NonnullElements
    protected final List<HttpRequestInterceptor> getRequestInterceptors() {
        // This is a read-only view, not a copy. It reflects later addRequestInterceptor calls, but
        // not a list replaced by setRequestInterceptors afterwards.
        return Collections.unmodifiableList(this.requestInterceptors);
    }
    
    /**
     * Sets the {@code List} of request interceptors.
     * 
     * @param interceptors Request interceptors to replace any previous settings.
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setRequestInterceptors(@Nullable @NullableElements List<HttpRequestInterceptor> interceptors) {
        if (interceptors == null) {
            // Passing null clears all request interceptors, including any added earlier with
            // addRequestInterceptor or addSpanInterceptor.
            this.requestInterceptors = new ArrayList<>();
        } else {
            // Removes all null elements preventing NPE introduction into request processing.
            this.requestInterceptors = Lists.newArrayList(Iterables.filter(interceptors, Predicates.notNull()));
        }

        return this;
    }
    
    /**
     * Add a request interceptor.
     *
     * @param interceptor
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder addRequestInterceptor(@Nullable HttpRequestInterceptor interceptor) {
        // Null is ignored, and an interceptor already present by equals() is not added a second
        // time. setRequestInterceptors does not remove duplicates, so a list passed there can
        // still contain them.
        if (interceptor != null && !this.requestInterceptors.contains(interceptor)) {
            this.requestInterceptors.add(interceptor);
        }
        return this;
    }
    
    /**
     * Are there any response interceptors?
     * 
     * @return list of response interceptors.
     */
    @Unmodifiable
    @Nonnull
    @NotEmpty
    @NonnullElements
    protected final List<HttpResponseInterceptor> getResponseInterceptors() {
        // This is a read-only view over the current list; a later setResponseInterceptors replaces
        // the list and the view goes stale.
        return Collections.unmodifiableList(this.responseInterceptors);
    }
    
    /**
     * Sets the {@code List} of response interceptors.
     * 
     * @param interceptors Response interceptors to replace any previous settings.
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setResponseInterceptors(@Nullable @NullableElements List<HttpResponseInterceptor> interceptors) {
        if (interceptors == null) {
            // Passing null clears all response interceptors added so far.
            this.responseInterceptors = new ArrayList<>();
        } else {
            // Removes all null elements preventing NPE introduction into response processing.
            this.responseInterceptors = Lists.newArrayList(Iterables.filter(interceptors, Predicates.notNull()));
        }
        
        return this;
    }

    /**
     * Add a response interceptor.
     * 
     * @param interceptor
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder addResponseInterceptor(HttpResponseInterceptor interceptor) {
        // Same rules as for request interceptors: nulls are skipped and equal instances are added
        // once.
        if (interceptor != null && !this.responseInterceptors.contains(interceptor)) {
            this.responseInterceptors.add(interceptor);
        }
        return this;
    }
    
    /**
     * Return the user agent.
     * @return useragent string
     */
    @Nonnull
    @NotEmpty
    protected final String getUserAgent() {
        return this.userAgent;
    }
    
    /**
     * Set the user agent of the request
     * @param agent
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder setUserAgent(@Nonnull @NotEmpty String agent) {
        this.userAgent = agent;
        return this;
    }
    
    @Nullable
    protected final CookieStore getCookieStore() {
        return this.cookieStore;
    }
    
    /**
     * Sets the default <code>org.apache.http.client.CookieStore</code> the client will use.
     * 
     * @param store The cookies default store.
     * @return this builder instance, for method chaining.
     */
    @Nonnull
    public final HttpClientBuilder withCookieStore(@Nullable CookieStore store) {
        this.cookieStore = store;
        return this;
    }

    /**
     * Create an implementation of {@link HttpClient}, setting attributes according to the values provided in this
     * builder instance.
     *
     * @return an implementation of <code>HttpClient</code>, ready to use.
     */
    public final HttpClient build() {
        // Every call creates a fresh Apache builder, but the SSL context, interceptor instances
        // and any supplied cookie store are the same objects in every client built.
        return this.createClientBuilder().build();
    }

    /**
     * Create the underlying Apache client builder with all attributes of this builder applied.
     *
     * @return HttpClientBuilder.
     */
    protected org.apache.http.impl.client.HttpClientBuilder createClientBuilder() {
        // A new Apache builder is created per call, so settings changed on this builder after one
        // build() do not affect clients already built.
        org.apache.http.impl.client.HttpClientBuilder clientBuilder = org.apache.http.impl.client.HttpClientBuilder.create();

        this.addSocketConfiguration(clientBuilder);

        // A null context is skipped rather than passed on, so after setSslContext(null) the Apache
        // builder uses its own default SSL setup.
        if (this.sslContext != null) {
            clientBuilder.setSslcontext(this.sslContext);
        }

        this.addConnectionConfiguration(clientBuilder);

        // The same limit is used for the whole pool and for each route, so a single host can take
        // every connection. Lowering it caps both at once.
        clientBuilder.setMaxConnTotal(this.connectionMax);
        // Without this line the per-route cap would stay at the library default regardless of
        // connectionMax.
        clientBuilder.setMaxConnPerRoute(this.connectionMax);

        this.addRequestConfiguration(clientBuilder);

        clientBuilder.setUserAgent(this.userAgent);

        // Compression is on by default in the Apache builder, so only the disabled case needs a
        // call.
        if (!this.contentCompressionEnabled) {
            clientBuilder.disableContentCompression();
        }

        this.addInterceptors(clientBuilder);

        this.addCookieManagement(clientBuilder);

        return clientBuilder;
    }

    /**
     * Adds socket configuration to the builder.
     *
     * @param clientBuilder
     */
    protected void addSocketConfiguration(@Nonnull org.apache.http.impl.client.HttpClientBuilder clientBuilder) {

        // Only SO_TIMEOUT is set, on the default socket config. The buffer size belongs to the
        // connection config, not here.
        clientBuilder.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(this.socketTimeout).build());
    }

    /**
     * Adds connection configuration to the builder.
     *
     * @param clientBuilder
     */
    protected void addConnectionConfiguration(@Nonnull org.apache.http.impl.client.HttpClientBuilder clientBuilder) {

        // The charset always comes from contentCharSet, which has no setter, so it is always
        // UTF-8.
        clientBuilder.setDefaultConnectionConfig(ConnectionConfig.custom().setBufferSize(this.socketBufferSize)
            .setCharset(this.contentCharSet).build());
    }

    /**
     * Add the default request configuration to the builder.
     *
     * @param clientBuilder
     */
    protected void addRequestConfiguration(@Nonnull org.apache.http.impl.client.HttpClientBuilder clientBuilder) {

        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();

        // This is the timeout for leasing a connection from the pool, not the TCP connect timeout.
        // The connect timeout is never set here, so the library default applies to it.
        requestConfigBuilder.setConnectionRequestTimeout(this.connectionTimeout);

        if (this.sourceAddress != null) {
            // The local address is applied only when one was set; otherwise the operating system
            // chooses the outgoing interface.
            requestConfigBuilder.setLocalAddress(this.sourceAddress);
        }

        // The maximum is stored even when redirects are disabled, where it has no effect.
        requestConfigBuilder.setRedirectsEnabled(this.followRedirects).setMaxRedirects(this.maxRedirects);

        // The proxy is applied only when a host is set. The port is used as stored and stays 0 if
        // setConnectionProxyPort was never called.
        if (this.connectionProxyHost != null) {
            HttpHost proxyHost = new HttpHost(this.connectionProxyHost, this.connectionProxyPort);
            requestConfigBuilder.setProxy(proxyHost);
            // Credentials are registered only when both username and password are non-null; if
            // either is missing the proxy is still used, without authentication. The AuthScope
            // limits them to the proxy host and port, so they are not sent to target servers.
            if (this.connectionProxyUsername != null && this.connectionProxyPassword != null) {
                BasicCredentialsProvider credProvider = new BasicCredentialsProvider();
                credProvider.setCredentials(new AuthScope(this.connectionProxyHost, this.connectionProxyPort),
                        new UsernamePasswordCredentials(this.connectionProxyUsername, this.connectionProxyPassword));
                // This replaces any credentials provider already on the Apache builder. Subclasses
                // that set their own provider must do so after this call, or it will be
                // overwritten.
                clientBuilder.setDefaultCredentialsProvider(credProvider);
            }
        }

        clientBuilder.setDefaultRequestConfig(requestConfigBuilder.build());
    }

    /**
     * Add interceptors to the builder.
     *
     * @param clientBuilder
     */
    protected void addInterceptors(@Nonnull org.apache.http.impl.client.HttpClientBuilder clientBuilder) {

        // Interceptors are added to the last slot; request interceptors execute in the order they are added.
        for (HttpRequestInterceptor requestInterceptor : this.requestInterceptors) {
            clientBuilder.addInterceptorLast(requestInterceptor);
        }

        // This is added here at build time, not stored in requestInterceptors, so it never appears
        // in getRequestInterceptors and cannot be removed by setRequestInterceptors.
        if (this.connectionCloseAfterResponseEnabled) {
            clientBuilder.addInterceptorLast(new RequestConnectionCloseInterceptor());
        }

        for (HttpResponseInterceptor responseInterceptor : this.responseInterceptors) {
            clientBuilder.addInterceptorLast(responseInterceptor);
        }
    }

    /**
     * Add cookie management to the builder.
     *
     * @param clientBuilder
     */
    protected void addCookieManagement(@Nonnull org.apache.http.impl.client.HttpClientBuilder clientBuilder) {

        // When cookies are disabled, a store supplied with withCookieStore is ignored and cookie
        // handling is turned off entirely.
        if (this.cookiesEnabled) {
            if (this.cookieStore != null) {
                clientBuilder.setDefaultCookieStore(this.cookieStore);
            } else {
                // Each build() gets its own empty store here. A store from withCookieStore, by
                // contrast, is shared by every client built from this builder.
                clientBuilder.setDefaultCookieStore(new BasicCookieStore());
            }
        } else {
            clientBuilder.disableCookieManagement();
        }
    }

    private int toIntMilliseconds(int time, @Nonnull TimeUnit unit) {
        // TimeUnit.convert saturates at Long.MAX_VALUE instead of overflowing, so the long result
        // is always safe to compare against the int range.
        long milliseconds = TimeUnit.MILLISECONDS.convert(time, unit);

        // Values past Integer.MAX_VALUE are capped rather than wrapping negative. For example, 30
        // SECONDS becomes 30000, while 30 DAYS is 2,592,000,000 ms and is capped to 2,147,483,647.
        // Finer units truncate, so 999 MICROSECONDS becomes 0, which as a socket timeout means
        // waiting without limit. Negative input passes through unchanged.
        return milliseconds < Integer.MAX_VALUE ? (int) milliseconds : Integer.MAX_VALUE;
    }

    /**
     * Creates a default SSL Context that validates certificates against the platform's default trust store. If other
     * trust material is required then this will need to be replaced.
     *
     * @return default SSL context using the platform's default trust store.
     */
    private SSLContext buildSSLContext() {
        try {
            // The cast picks the KeyStore overload. A null key store makes the JSSE trust manager
            // factory fall back to the platform's default trust store.
            return SSLContexts.custom().setSecureRandom(new SecureRandom())
                .loadTrustMaterial((KeyStore) null).build();
        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            throw new IllegalStateException("Unable to create SSLContext for the request", e);
        }
    }

}
