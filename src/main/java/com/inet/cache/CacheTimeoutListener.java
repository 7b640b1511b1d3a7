package com.inet.cache;

import com.inet.annotations.InternalApi;

/**
 * Listener that is informed when an entry of a {@link StoreMap} was removed because its timeout has expired.
 *
 * @param <K> key
 * @param <V> value
 */
@InternalApi
public interface CacheTimeoutListener<K, V>
{
    /**
     * Called after the entry was removed from the map because its timeout has expired.
     *
     * @param key the key of the expired entry
     * @param value the value of the expired entry if it was still in memory, else null
     */
    public void timeout( K key, V value );
}
