package com.beldero.core.http.service.client;

import com.beldero.core.support.constraint.Constraints;
import com.google.common.base.Objects;
import com.google.common.cache.Weigher;

/** Configuration settings for cache setup. */
public final class CacheSpec {

    /** The maximum number of retrievable resources to hold in cache. */
    private long maxElements;

    /** The total weight of the resources that can be stored in the cache. */
    private long maxWeight;

    /** The weigher implementation to use to determine the weight of a resource. */
    private Weigher weigher;

    /** The time to persist a resource in the cache. */
    private long expiration;

    /** The expiration mode. */
    private ExpirationMode expirationMode = ExpirationMode.AFTER_ACCESS;

    /** @return a builder instance. */
    public static Builder builder() {
        // Each builder wraps exactly one new CacheSpec.
        return new Builder();
    }

    /** @return the maximum number of retrievable resources to hold in cache. */
    public long getMaxElements() {
        return maxElements;
    }

    /** @return the total weight of the resources that can be stored in the cache */
    public long getMaxWeight() {
        return maxWeight;
    }

    /** @return the weigher implementation to use to determine the weight of a resource */
    public Weigher getWeigher() {
        return weigher;
    }

    /** @return the expiration time in milliseconds */
    public long getExpiration() {
        return expiration;
    }

    /** @return the expiration mode */
    public ExpirationMode getExpirationMode() {
        return expirationMode;
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        // Hashes the same five fields that equals compares, so equal specs hash alike.
        return Objects.hashCode(maxElements, maxWeight, weigher, expiration, expirationMode);
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CacheSpec)) {
            return false;
        }
        CacheSpec other = (CacheSpec) obj;
        return (maxElements == other.maxElements) && (maxWeight == other.maxWeight) && Objects.equal(weigher, other.weigher)
                && (expiration == other.expiration) && (expirationMode == other.expirationMode);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return Objects.toStringHelper(this).add("maxElements", maxElements).add("maxWeight", maxWeight)
                .add("weigher", weigher).add("expiration", expiration).add("expirationMode", expirationMode).toString();
    }

    /** Fluent builder for cache configuration. */
    public static class Builder {

        /** Config instance to mutate and return. */
        private final CacheSpec config = new CacheSpec();

        /**
         * Configures the cache with a maximum number of entries.
         * 
         * @param max the maximum entries in the cache
         * @return instance of builder
         */
        public Builder maxElements(final long max) {
            // Per the message, negative counts are rejected. Zero passes, and an unset count stays
            // 0.
            Constraints.isGreaterThanOrEqual(0L, max, "Max elements cannot be negative.");
            config.maxElements = max;
            return this;
        }

        /**
         * Configures the cache with a maximum weight.
         * 
         * @param max the maximum weight in the cache
         * @param weigher the weigher instance used to calculate the weight of items in the cache
         * @return instance of builder
         */
        public Builder maxWeight(final long max, final Weigher weigher) {
            // Per the message, negative weights are rejected. Zero passes.
            Constraints.isGreaterThanOrEqual(0L, max, "Max weight cannot be negative.");
            config.maxWeight = max;
            // The weigher is stored as given, with no null check.
            config.weigher = weigher;
            return this;
        }

        /**
         * Configures the cache with expiration mode and time.
         * 
         * @param expirationMillis the expiration time in milliseconds
         * @param expirationMode the mode for expiration
         * @return instance of builder
         */
        public Builder expiration(final long expirationMillis, final ExpirationMode expirationMode) {
            // Neither value is checked. A null mode replaces the AFTER_ACCESS default.
            config.expiration = expirationMillis;
            config.expirationMode = expirationMode;
            return this;
        }

        /** @return the cache configuration */
        public CacheSpec build() {
            // Returns the same mutable instance on every call, so builder calls after build()
            // change specs already handed out.
            return config;
        }
    }

    /** Enumeration of expiration modes. */
    public static enum ExpirationMode {
        
        /** Expires cache entries after the associated timeout period has occurred after the last access date. */
        AFTER_ACCESS,

        /** Expires cache entries after the associated timeout period has occurred after the write date. */
        AFTER_WRITE;
    }
}
