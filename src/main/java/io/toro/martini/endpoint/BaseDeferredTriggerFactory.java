package io.toro.martini.endpoint;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Base of the factories that wrap the host's triggers into deferred triggers for one kind of
 * endpoint.
 */
public abstract class BaseDeferredTriggerFactory<E, T>
    {
    private final Class<E> endpointClass;

    protected BaseDeferredTriggerFactory(Class<E> endpointClass)
        {
        // A null class fails here with a NullPointerException, when the factory is built rather
        // than later.
        this.endpointClass = checkNotNull(endpointClass, "null endpoint class");
        }

    public abstract DeferredTrigger<T> create(E endpoint, Trigger<T> delegate);
    }
