package com.beldero.core.support.httpclient;

import com.beldero.core.support.constraint.Nonnull;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Interceptor that adds the realm header to calls.
 */
public final class XRealmInterceptor implements HttpRequestInterceptor {

// Static Read-Only Fields
	/** The name of the {@link HttpContext} attribute that identifies the realm identifier. */
	@Nonnull public static final String CONTEXT_ATTRIBUTE_NAME = "realmId";
	/** The HTTP header to set the realm on. */
	@Nonnull public static final String HEADER_NAME = "x-realm";

// Business Logic

	/**
	 * Adds the realm identifier from the {@link HttpContext} to the request header, if present.
	 */
	@Override public void process(@Nonnull final HttpRequest request, @Nonnull final HttpContext context) throws HttpException, IOException {
		// Callers pass the realm per request by setting this attribute on the HttpContext; any
		// type works.
		final Object realmId = context.getAttribute(CONTEXT_ATTRIBUTE_NAME);
		if (realmId != null) {
			// Sent as toString(). addHeader appends, so an existing x-realm header is kept
			// alongside it.
			request.addHeader(HEADER_NAME, realmId.toString());
		}
	}
}
