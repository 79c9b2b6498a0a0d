package io.toro.martini.endpoint;

/**
 * What the host runs when an endpoint is reached.
 */
public interface Trigger<T>
    {
    /**
     * A trigger may throw; the tests expect the other triggers of the same resubmit to still run.
     */
    T fire(Context context);
    }
