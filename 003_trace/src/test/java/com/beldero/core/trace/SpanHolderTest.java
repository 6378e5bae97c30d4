/*
 * Checks SpanHolder's per-thread current span: createSpan sets it and returns it, clearCurrentSpan
 * removes it and returns what it removed, replacing a span logs one WARN, and a thread started
 * while a span is set sees that span. It also checks that Span equality depends only on the trace
 * id and the span id. Each test ends by clearing the span so that none carries over.
 */
package com.beldero.core.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

public class SpanHolderTest {

    @After
    public void clear() {
        SpanHolder.clearCurrentSpan();
    }

    @Test
    public void createSpanSetsItOnTheThreadAndClearRemovesIt() {
        // The first three arguments are the trace, span and parent span ids, as the assertions
        // below show.
        Span span = SpanHolder.createSpan(1L, 2L, 3L, "work", 4L);

        assertSame(span, SpanHolder.getCurrentSpan());
        assertEquals(1L, span.getTraceId());
        assertEquals(2L, span.getSpanId());
        assertEquals(3L, span.getParentSpanId());
        assertSame(span, SpanHolder.clearCurrentSpan());
        assertNull(SpanHolder.getCurrentSpan());
        // With nothing held, clear returns null rather than throwing.
        assertNull(SpanHolder.clearCurrentSpan());
    }

    @Test
    public void replacingASpanWarns() {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        // Cast to logback's Logger so that a ListAppender can capture the events SpanHolder logs.
        Logger logger = (Logger) LoggerFactory.getLogger(SpanHolder.class);
        logger.addAppender(appender);
        try {
            SpanHolder.createSpan(1L, 2L, 0L, "first", 0L);
            // Setting a span when none is held logs nothing.
            assertEquals(0, appender.list.size());
            Span second = SpanHolder.createSpan(1L, 5L, 0L, "second", 0L);

            assertSame(second, SpanHolder.getCurrentSpan());
            assertEquals(1, appender.list.size());
            assertEquals(Level.WARN, appender.list.get(0).getLevel());
        } finally {
            // Detached in finally so the appender does not keep collecting events in later tests.
            logger.detachAppender(appender);
        }
    }

    @Test
    public void aThreadStartedWithASpanInheritsIt() throws InterruptedException {
        final Span span = SpanHolder.createSpan(7L, 8L, 0L, "parent", 0L);
        final AtomicReference<Span> seen = new AtomicReference<>();
        Thread child = new Thread(new Runnable() {

            @Override
            public void run() {
                seen.set(SpanHolder.getCurrentSpan());
                // The child's own createSpan replaces only its own span; the parent still holds
                // its span afterwards.
                SpanHolder.createSpan(7L, 9L, 8L, "child", 0L);
            }
        });
        child.start();
        child.join();

        assertSame(span, seen.get());
        assertSame(span, SpanHolder.getCurrentSpan());
    }

    @Test
    public void spansAreEqualByTraceIdAndSpanId() {
        Span span = new Span(1L, 2L, 3L, "a", 4L);

        // The parent id, name and last argument differ, yet the spans are equal, and their hash
        // codes match as equals requires.
        assertEquals(span, new Span(1L, 2L, 9L, "b", 5L));
        assertEquals(span.hashCode(), new Span(1L, 2L, 9L, "b", 5L).hashCode());
        assertNotEquals(span, new Span(1L, 3L, 3L, "a", 4L));
        assertNotEquals(span, new Span(2L, 2L, 3L, "a", 4L));
    }
}
