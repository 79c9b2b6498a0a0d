/*
 * Passes every Context call, including toString, unchanged to a wrapped context, so a subclass
 * overrides only the calls it must change. The wrapped context is required at construction.
 */
package io.toro.martini.endpoint;

import java.util.Map;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A context that hands every call on to another context, for subclasses to extend.
 */
public abstract class DelegatingContext implements Context
    {
    /**
     * All four methods read and write this one context; the wrapper keeps no values of its own.
     */
    private final Context delegate;

    protected DelegatingContext(Context delegate)
        {
        // Rejecting null here makes the failure happen at construction rather than on the first
        // get or put.
        this.delegate = checkNotNull(delegate, "null delegate");
        }

    @Override
    public Object get(String key)
        {
        return delegate.get(key);
        }

    @Override
    public void put(String key, Object value)
        {
        delegate.put(key, value);
        }

    @Override
    public Map<String, Object> asMap()
        {
        return delegate.asMap();
        }

    @Override
    public String toString()
        {
        return delegate.toString();
        }
    }
