package com.beldero.core.support.httpclient;

import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.primitive.StringSupport;
import com.google.common.base.Supplier;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interceptor that adds the access token supplied at construction to the request.
 */
public final class AuthorizationTokenInterceptor implements HttpRequestInterceptor {

// Static Fields
	private static final String BEARER = "Bearer";
	/** The HTTP header to set the token on. */
	public static final String HEADER_NAME = "Authorization";

// Fields
	/** Class logger. */
	@Nonnull
	private final Logger log = LoggerFactory.getLogger(AuthorizationTokenInterceptor.class);
	/** Used to retrieve the access token. */
	@Nonnull private final Supplier<String> accessTokenSupplier;		
	
// Constructors/Factories
	/**
	 * Constructor.
	 * 
	 * @param tokenSupplier 
	 *            the supplier of the access token that will be inserted into the request.
	 */
	public AuthorizationTokenInterceptor(@Nonnull final Supplier<String> tokenSupplier) {
		// The supplier is stored, not called; get() runs on every request, so each request carries
		// the token the supplier gives at that moment. A null supplier is not caught here and
		// fails with a NullPointerException at the first request.
		this.accessTokenSupplier = tokenSupplier;	
	}

// Business Logic

	/**
	 * Pulls the access token from the {@link Supplier} specified at construction and adds it to the {@link HttpRequest} in the {@code Authorization} header with a
	 * {@code Bearer} prefix.
	 */
	@Override public void process(@Nonnull final HttpRequest request, @Nonnull final HttpContext context) throws HttpException, IOException {
		// Retrieve the access token
		final String accessToken = accessTokenSupplier.get();
		
		// Do nothing if we got a null or empty access token
		if (StringSupport.trimOrNull(accessToken) == null) {
			log.warn("Access token returned from supplier was null or empty.");
			// The request still goes out, just without an Authorization header; no exception is
			// raised.
			return;
		}
		
		// Append an 'Authorization' header with Bearer prefix to the request
		request.addHeader(HEADER_NAME, String.format("%s %s", BEARER, accessToken));
	}
}
