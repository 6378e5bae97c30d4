package com.beldero.core.http.service.core;

import com.google.common.base.Objects;

/** A page of search results: the number of results to skip and the most to return. */
public final class Page {

    /** The number of results to skip. */
    private final int offset;

    /** The maximum number of results. */
    private final int size;

    /**
     * Constructor.
     * 
     * @param pageOffset the number of results to skip
     * @param pageSize the maximum number of results
     */
    public Page(final int pageOffset, final int pageSize) {
        offset = pageOffset;
        size = pageSize;
    }

    /** @return the number of results to skip */
    public int getOffset() {
        return offset;
    }

    /** @return the maximum number of results */
    public int getSize() {
        return size;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return Objects.toStringHelper(this).add("offset", offset).add("size", size).toString();
    }
}
