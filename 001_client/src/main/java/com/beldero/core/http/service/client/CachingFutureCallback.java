package com.beldero.core.http.service.client;

import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.constraint.NotEmpty;
import com.google.common.cache.Cache;
import com.google.common.util.concurrent.FutureCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Listenable future callback that caches results for later retrieval. */
public final class CachingFutureCallback<T> implements FutureCallback<T> {

    /** Class logger. */
    private final Logger log = LoggerFactory.getLogger(CachingFutureCallback.class);

    /** The cache to place results in. */
    @SuppressWarnings("rawtypes")
    private final Cache cache;

    /** The key in the cache under which to store the resource. */
    private final String cacheKey;

    /**
     * Constructor.
     * 
     * @param newCache cache to place results in
     * @param newCacheKey key to store the result under
     */
    public CachingFutureCallback(@Nonnull @SuppressWarnings("rawtypes") final Cache newCache,
            @Nonnull @NotEmpty final String newCacheKey) {
        cache = newCache;
        cacheKey = newCacheKey;
    }

    /** {@inheritDoc} */
    public void onSuccess(T result) {
        // Null results are skipped because a Guava Cache rejects null values.
        if (result == null) {
            return;
        }

        // Replaces any entry already stored under this key.
        cache.put(cacheKey, result);
        log.debug("Successfully retrieved and cached resource for key {}", cacheKey);
    }

    /** {@inheritDoc} */
    public void onFailure(Throwable t) {

    }
}
