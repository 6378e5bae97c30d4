package com.beldero.core.trace;

import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.constraint.NotEmpty;
import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * Represents data about trace * span relation.
 *
 */
public final class Span implements Serializable
{
    /**
     * Changing this value makes spans serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 4094611800297789767L;

    private final long traceId;
    private final long spanId;
    private final long parentSpanId;
    private final String spanName;
    private final long spanTime;

    /**
     * @param aTraceId The trace id.
     * @param aSpanId The span id.
     * @param aParentSpanId The parent span id.
     * @param aSpanName The span name.
     * @param aSpanTime The span time.
     */
    Span(final long aTraceId, final long aSpanId, final long aParentSpanId, @Nonnull @NotEmpty final String aSpanName, final long aSpanTime)
    {
        // SpanHolder.createSpan calls this and installs the result on the current thread.
        traceId = aTraceId;
        spanId = aSpanId;
        parentSpanId = aParentSpanId;
        spanName = aSpanName;
        spanTime = aSpanTime;
    }

    /**
     * @return The trace id.
     */
    public long getTraceId()
    {
        return traceId;
    }

    /**
     * @return The span id.
     */
    public long getSpanId()
    {
        return spanId;
    }

    /**
     * @return The parent span id.
     */
    public long getParentSpanId()
    {
        return parentSpanId;
    }

    /**
     * @return The span name.
     */
    @Nonnull
    @NotEmpty
    public String getSpanName()
    {
        return spanName;
    }

    /**
     * @return The span time.
     */
    public long getSpanTime()
    {
        return spanTime;
    }

    /** Spans are equal when their trace id and span id match. */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Span)) {
            return false;
        }
        Span otherSpan = (Span) obj;
        // Identity is the trace id and span id pair alone. Spans with the same ids but different
        // parent ids, names or times are equal.
        if (traceId == otherSpan.traceId && spanId == otherSpan.spanId) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two ids that equals compares, so equal spans share a hash code.
        return Objects.hashCode(traceId, spanId);
    }

    @Override
    public String toString()
    {
        // Lists every field, including those equals ignores, so equal spans can print differently.
        return Objects.toStringHelper(this)
                .add("traceId", traceId)
                .add("parentSpanId", parentSpanId)
                .add("spanId", spanId)
                .add("spanName", spanName)
                .add("spanTime", spanTime)
                .toString();
    }
}
