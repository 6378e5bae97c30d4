package com.beldero.core.support.httpclient;

import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.constraint.NotEmpty;
import com.beldero.core.trace.Span;
import com.beldero.core.trace.SpanHolder;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interceptor that writes {@link Span} data to the {@link HttpRequest}.
 */
public final class SpanInterceptor implements HttpRequestInterceptor {

// Fields
	/** Class logger. */
	@Nonnull
	private final Logger log = LoggerFactory.getLogger(SpanInterceptor.class);
	/** Name of the header to hold the trace ID. */
	@Nonnull @NotEmpty private final String traceIdHeaderName;
	/** Name of the header to hold the span ID. */
	@Nonnull @NotEmpty private final String spanIdHeaderName;
	
// Constructors/Factories
	/**
	 * Constructor using "X-Trace" and "X-Span" as the names of the headers.
	 */
	public SpanInterceptor() {
		// Delegates so both constructors share one assignment path.
		this("X-Trace", "X-Span");
	}
	
	/**
	 * Constructor.
	 * 
	 * @param newTraceIdHeaderName
	 *            the name of the header to hold the trace ID
	 * @param newSpanIdHeaderName
	 *            the name of the header to hold the span ID
	 */
	public SpanInterceptor(@Nonnull @NotEmpty final String newTraceIdHeaderName, @Nonnull @NotEmpty final String newSpanIdHeaderName) {
	    // The header names are not checked here despite the annotations; they are used as given.
	    this.traceIdHeaderName = newTraceIdHeaderName;
	    this.spanIdHeaderName = newSpanIdHeaderName;
	}

// Business Logic

	/**
	 * Writes the trace ID and span ID to the request.
	 */
    @Override public void process(@Nonnull final HttpRequest request, @Nonnull final HttpContext context) throws HttpException, IOException {
	    // Get the current span; do nothing if no current span exists
	    final Span currentSpan = SpanHolder.getCurrentSpan();
	    // Only the span held by SpanHolder at call time is used, so the span must be set before
	    // the request is executed.
	    if (currentSpan == null) {
	        // The request is sent without trace headers, and nothing is logged.
	        return;
	    }
	    
	    // Write the trace ID and span ID to the request; create new headers to not overwrite any existing headers of the same name
	    request.addHeader(traceIdHeaderName, String.valueOf(currentSpan.getTraceId()));
	    // addHeader appends, so a request that already has these headers ends up carrying two
	    // values each.
	    request.addHeader(spanIdHeaderName, String.valueOf(currentSpan.getSpanId()));
	    
	    // With SLF4J placeholders, the span is turned into text only when debug logging is on.
	    log.debug("Wrote span out to request: {}", currentSpan);
	}

}
