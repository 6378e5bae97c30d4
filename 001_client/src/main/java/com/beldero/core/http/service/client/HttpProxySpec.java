package com.beldero.core.http.service.client;

import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.constraint.NotEmpty;
import com.beldero.core.support.constraint.Nullable;

/** Configuration settings for an HTTP proxy. */
public final class HttpProxySpec {

    /** The proxy host name or IP address. */
    private final String host;

    /** The proxy port. */
    private final int port;

    /** The user name to authenticate with at the proxy. */
    private final String username;

    /** The password to authenticate with at the proxy. */
    private final String password;

    /**
     * Constructor.
     * 
     * @param proxyHost the proxy host name or IP address
     * @param proxyPort the proxy port
     * @param proxyUsername the user name to authenticate with at the proxy, null for none
     * @param proxyPassword the password to authenticate with at the proxy, null for none
     */
    public HttpProxySpec(@Nonnull @NotEmpty final String proxyHost, final int proxyPort, @Nullable final String proxyUsername,
            @Nullable final String proxyPassword) {
        host = proxyHost;
        port = proxyPort;
        username = proxyUsername;
        password = proxyPassword;
    }

    /** @return the proxy host name or IP address */
    @Nonnull public String getHost() {
        return host;
    }

    /** @return the proxy port */
    public int getPort() {
        return port;
    }

    /** @return the user name to authenticate with at the proxy */
    @Nullable public String getUsername() {
        return username;
    }

    /** @return the password to authenticate with at the proxy */
    @Nullable public String getPassword() {
        return password;
    }
}
