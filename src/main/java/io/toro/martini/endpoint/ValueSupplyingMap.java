package io.toro.martini.endpoint;

import java.util.HashMap;
import java.util.function.Supplier;

/**
 * A map whose values may be suppliers: get gives what such a supplier returns, asking it again on
 * each call, so a value is only made when its key is read.
 */
final class ValueSupplyingMap<K> extends HashMap<K, Object>
    {
    @Override
    public Object get(Object key)
        {
        final Object value = super.get(key);
        // Only get unwraps suppliers; values(), entrySet() and getOrDefault still give the
        // suppliers themselves.
        return value instanceof Supplier ? ((Supplier<?>) value).get() : value;
        }
    }
