package com.beldero.core.trace.servlet;

import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.primitive.StringSupport;
import com.beldero.core.trace.Span;
import com.beldero.core.trace.SpanHolder;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Servlet filter that reads spans from the request headers or generates new values for the execution
 * of the request along with parent span ids. An initial {@link Span} will be created with values extracted
 * from any existing trace header and span header and bound to the thread local context.
 * <p>
 * This filter has the following optional parameters:
 * <ul>
 * <li><strong>spanName</strong> (<em>defaults to the name of the server thread</em>)</li>
 * <li><strong>traceIdHeaderName</strong> (<em>defaults to X-Trace</em>)</li>
 * <li><strong>spanIdHeaderName</strong> (<em>defaults to X-Span</em>)</li>
 * </ul>
 * </p>
 * 
 */
public final class SpanFilter implements Filter {

    /** Span id generator. */
    private AtomicLong spanIdGenerator;

    /** Trace id generator. */
    private AtomicLong traceIdGenerator;

    /** Header used to store the trace id. */
    private String traceIdHeaderName = "X-Trace";

    /** Header used to store the span id. */
    private String spanIdHeaderName = "X-Span";

    /** Name of the span. Mostly for display purposes. */
    private String spanName;

    /** Class logger. */
    private static Logger log = LoggerFactory.getLogger(SpanFilter.class);

    /** Builds a span from the request headers, falling back to generated ids. */
    private Span extractSpan(@Nonnull final HttpServletRequest request) {
        // 0 stands for no parent, both when the span header is absent and when it can't be parsed.
        long parentSpanId = 0L;
        // The counters advance on every HTTP request, even when the trace header supplies the
        // trace id.
        long traceId = traceIdGenerator.getAndIncrement();
        // The span id is always generated here; an incoming span header only ever becomes the
        // parent id.
        long spanId = spanIdGenerator.getAndIncrement();

        final String traceIdStr = request.getHeader(traceIdHeaderName);
        final String parentSpanIdStr = request.getHeader(spanIdHeaderName);

        if (traceIdStr != null) {
            try {
                // Long.valueOf does not trim, so a value with surrounding spaces is rejected and
                // the generated id is kept.
                traceId = Long.valueOf(traceIdStr);
            } catch (final NumberFormatException e) {
                log.warn("Could not parse trace id header value {}. Expected a java.lang.Long", traceIdStr);
            }
        }

        if (parentSpanIdStr != null) {
            try {
                parentSpanId = Long.valueOf(parentSpanIdStr);
            } catch (final NumberFormatException e) {
                log.warn("Could not parse span id header value {}. Expected a java.lang.Long", parentSpanIdStr);
            }
        }

        // All requests share the one span name fixed in init.
        return SpanHolder.createSpan(traceId, spanId, parentSpanId, spanName, System.currentTimeMillis());
    }

    /** {@inheritDoc} */
    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        try {
            // Non-HTTP requests get no span or MDC entries but still pass down the chain.
            if (request instanceof HttpServletRequest) {
                Span span = extractSpan((HttpServletRequest) request);
                MDC.put("traceId", String.valueOf(span.getTraceId()));
                MDC.put("parentSpanId", String.valueOf(span.getParentSpanId()));
                MDC.put("spanId", String.valueOf(span.getSpanId()));

                log.debug("Extracted span and bound to thread and MDC: {}", span);
            }

            chain.doFilter(request, response);
        } finally {
            // This runs even if the chain throws, so pooled threads don't carry ids into the next
            // request. It also drops any MDC entries other code set on this thread.
            MDC.clear();

            final Span removedSpan = SpanHolder.clearCurrentSpan();

            log.debug("Cleared span from thread local context: {}", removedSpan);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        // Both counters start from a clock-seeded random value, so separate filter instances are
        // unlikely to hand out the same ids.
        final Random random = new Random(System.currentTimeMillis());
        traceIdGenerator = new AtomicLong(Math.abs(random.nextLong()));
        spanIdGenerator = new AtomicLong(Math.abs(random.nextLong()));
        spanName = filterConfig.getInitParameter("spanName");
        // A missing or blank parameter falls back to the name of the thread running init, not the
        // request thread.
        if (StringSupport.trimOrNull(spanName) == null) {
            spanName = Thread.currentThread().getName();
        }

        log.debug("Using span name: {}", spanName);

        final String overridingTraceIdHeader = filterConfig.getInitParameter("traceIdHeaderName");
        final String overridingSpanIdHeader = filterConfig.getInitParameter("spanIdHeaderName");

        // Blank overrides are ignored; a non-blank one is stored untrimmed.
        if (StringSupport.trimOrNull(overridingTraceIdHeader) != null) {
            log.debug("Using different trace id header: {}", overridingTraceIdHeader);
            traceIdHeaderName = overridingTraceIdHeader;
        }

        if (StringSupport.trimOrNull(overridingSpanIdHeader) != null) {
            log.debug("Using different span id header: {}", overridingSpanIdHeader);
            spanIdHeaderName = overridingSpanIdHeader;
        }

    }

    /** {@inheritDoc} */
    @Override
    public void destroy() {
        // nothing to do
    }
}
