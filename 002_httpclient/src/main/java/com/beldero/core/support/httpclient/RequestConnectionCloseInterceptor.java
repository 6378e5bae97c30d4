package com.beldero.core.support.httpclient;

import com.beldero.core.support.constraint.Nonnull;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Interceptor that asks for the connection to be closed once the response has been received.
 */
public final class RequestConnectionCloseInterceptor implements HttpRequestInterceptor {

    /**
     * Sets the {@code Connection: close} header on the request, replacing any other value.
     */
    @Override public void process(@Nonnull final HttpRequest request, @Nonnull final HttpContext context) throws HttpException, IOException {
        request.setHeader(HttpHeaders.CONNECTION, HTTP.CONN_CLOSE);
    }
}
