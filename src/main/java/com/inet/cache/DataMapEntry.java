package com.inet.cache;

import com.inet.annotations.InternalApi;

import java.util.Map;

/**
 * An entry of a {@link StoreMap} that knows when it expires.
 *
 * @param <K> key
 * @param <V> value
 */
@InternalApi
public interface DataMapEntry<K, V> extends Map.Entry<K, V>
{
    /**
     * Returns the time at which this entry expires.
     *
     * @return the time in milliseconds, {@link Long#MAX_VALUE} if the entry has no timeout
     */
    public long timeout();
}
