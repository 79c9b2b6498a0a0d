package io.toro.martini.endpoint;

/**
 * A trigger that an endpoint fires later, until it is stopped.
 */
public interface DeferredTrigger<T> extends Trigger<T>
    {
    /**
     * The tests expect the callback to run only once, even when stop is called twice.
     */
    void stop(Runnable callback);
    }
