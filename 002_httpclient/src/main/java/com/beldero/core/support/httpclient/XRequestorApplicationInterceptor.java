package com.beldero.core.support.httpclient;

import com.beldero.core.support.constraint.Nonnull;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Interceptor that ensures calls send the requesting application in a request header.
 */
public final class XRequestorApplicationInterceptor implements HttpRequestInterceptor {

    // Static Read-Only Fields
    /** The name of the {@link HttpContext} attribute that identifies the requesting application. */
    public static final String CONTEXT_ATTRIBUTE_NAME = "requestor-app";
    /** The HTTP header to set the requesting application on. */
    public static final String HEADER_NAME = "x-requestor-app";

    // Business Logic

    /**
     * Adds the requesting application from the {@link HttpContext} to the request header, if present.
     */
    @Override public void process(@Nonnull final HttpRequest request, @Nonnull final HttpContext context) throws HttpException, IOException {
        // Callers set the requesting application per request under this context attribute; any
        // type is accepted.
        Object requestorApplication = context.getAttribute(CONTEXT_ATTRIBUTE_NAME);
        // With no attribute, the request is sent without the header.
        if (requestorApplication != null) {
            // Sent as toString(). An existing x-requestor-app header is kept, not replaced.
            request.addHeader(HEADER_NAME, requestorApplication.toString());
        }
    }
}
