/*
 * Backs a Context with the caller's own map: reads, writes and asMap all act on that map without
 * copying it.
 */
package io.toro.martini.endpoint;

import java.util.Map;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A context that keeps its values in the map it is given.
 */
public class MapContext implements Context
    {
    /**
     * The given map itself, not a copy, so put writes through to the caller's map and asMap
     * returns that same instance.
     */
    private final Map<String, Object> values;

    public MapContext(Map<String, Object> values)
        {
        // A null map fails here rather than on the first get or put.
        this.values = checkNotNull(values, "null values");
        }

    @Override
    public Object get(String key)
        {
        return values.get(key);
        }

    @Override
    public void put(String key, Object value)
        {
        values.put(key, value);
        }

    @Override
    public Map<String, Object> asMap()
        {
        return values;
        }

    @Override
    public String toString()
        {
        return values.toString();
        }
    }
