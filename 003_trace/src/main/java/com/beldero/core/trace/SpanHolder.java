package com.beldero.core.trace;

import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.constraint.NotEmpty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds spans using {@link InheritableThreadLocal}.
 *
 */
public final class SpanHolder
{
    /**
     * A thread started while a span is set begins with that same span. Later sets in either thread
     * do not affect the other.
     */
    private static final ThreadLocal<Span> THREADLOCAL = new InheritableThreadLocal<Span>();

    private static Logger log = LoggerFactory.getLogger(SpanHolder.class);

    private SpanHolder()
    {
    }

    /**
     * Creates a new span and sets it as the current thread's span.
     *
     * @param aTraceId The trace id.
     * @param aSpanId The span id.
     * @param aParentSpanId The parent span id.
     * @param aSpanName The span name.
     * @param aSpanTime The span time.
     *
     * @return The created {@link Span}.
     */
    public static Span createSpan(final long aTraceId, final long aSpanId, final long aParentSpanId, @Nonnull @NotEmpty final String aSpanName, final long aSpanTime)
    {
        // An existing span is replaced, not rejected; the warning is the only trace of it.
        if (getCurrentSpan() != null) {
            log.warn("Overwriting existing span on thread local context.");
        }

        Span span = new Span(aTraceId, aSpanId, aParentSpanId, aSpanName, aSpanTime);
        setSpan(span);

        return span;
    }

    /**
     * Sets the current thread's span.
     *
     * @param span The span.
     */
    public static void setSpan(@Nonnull final Span span)
    {
        THREADLOCAL.set(span);
        log.debug("Set span on thread local context: {}", span);
    }

    /**
     * Returns the current thread's span, {@code null} if there isn't one.
     *
     * @return The current span or {@code null} if there isn't one.
     */
    public static Span getCurrentSpan()
    {
        // Null until set on this thread or inherited from the thread that started it.
        return THREADLOCAL.get();
    }

    /**
     * Removes the current thread's span.
     *
     * @return The removed {@link Span}, or {@code null} if there was none.
     */
    public static Span clearCurrentSpan()
    {
        Span currentSpan = getCurrentSpan();
        if (currentSpan != null) {
            // Removing the entry keeps a reused pooled thread from carrying this span into its
            // next task.
            THREADLOCAL.remove();
        }
        return currentSpan;
    }

}
