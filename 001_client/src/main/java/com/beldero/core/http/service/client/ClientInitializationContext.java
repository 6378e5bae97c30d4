package com.beldero.core.http.service.client;

import com.beldero.core.support.constraint.Nonnull;
import com.google.common.base.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The initialization context for a client.
 * <p>
 * This context is accessible via a ThreadLocal variable and should be used when the client hierarchy needs to create other clients.
 * </p>
 */
public final class ClientInitializationContext {

    /** Logger instance. */
    private static Logger log = LoggerFactory.getLogger(ClientInitializationContext.class);

    /** Thread local bean per-thread instances of this class. */
    private static final ThreadLocal<ClientInitializationContext> THREADLOCAL = new InheritableThreadLocal<ClientInitializationContext>() {
        // Inheritable, so threads started while a context is set receive the parent's same
        // instance, and a factory set on it is shared with them.
        @Override
        protected ClientInitializationContext initialValue() {
            // Each thread lazily gets an empty context, so get() returns a context, and
            // getClientFactory returns null until a factory is set.
            return new ClientInitializationContext();
        }
    };

    /** The factory that is being used to create the client. */
    private BaseResourceClientFactory clientFactory;

    /** Constructor. */
    private ClientInitializationContext() {
        // intentionally blank
    }

    /**
     * Sets the client factory that is being used to create the client.
     * 
     * @param factory factory that is being used to create the client, not null
     */
    static void setClientFactory(@Nonnull final BaseResourceClientFactory factory) {
        // Mutates the current thread's instance instead of replacing it, so threads that inherited
        // that instance see the change.
        ClientInitializationContext.get().clientFactory = factory;
    }

    /**
     * Sets this instance.
     * 
     * @param context the context to set.
     */
    static void set(@Nonnull final ClientInitializationContext context) {
        // Replaces this thread's instance, detaching it from any inherited one.
        ClientInitializationContext.THREADLOCAL.set(context);

        log.debug("Set invocation context on thread local: {}", context);
    }

    /**
     * Gets the client factory that is being used to create the client.
     * 
     * @return client factory that is being used to create the client
     */
    public static BaseResourceClientFactory getClientFactory() {
        return ClientInitializationContext.get().clientFactory;
    }

    /** Clears this instance. */
    public static void clear() {
        // get() creates a context when none exists. remove() discards it, so the next get() starts
        // with no factory.
        final ClientInitializationContext context = ClientInitializationContext.get();
        if (context != null) {
            log.debug("Clear initialization context on thread local: {}", context);
            ClientInitializationContext.THREADLOCAL.remove();
        }
    }

    /**
     * Gets this instance.
     * 
     * @return this instance
     */
    public static ClientInitializationContext get() {
        return ClientInitializationContext.THREADLOCAL.get();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ClientInitializationContext)) {
            return false;
        }

        final ClientInitializationContext that = (ClientInitializationContext) obj;

        // Equality depends only on the factory.
        return Objects.equal(this.clientFactory, that.clientFactory);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hashCode(clientFactory);
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull public String toString() {
        return Objects.toStringHelper(this).add("clientFactory", clientFactory).toString();
    }
}
