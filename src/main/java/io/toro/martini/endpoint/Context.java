package io.toro.martini.endpoint;

import java.util.Map;

/**
 * Named values that a trigger is fired with.
 */
public interface Context
    {
    Object get(String key);

    void put(String key, Object value);

    /**
     * The whole set of values at once; the example and tests read every key through it.
     */
    Map<String, Object> asMap();
    }
