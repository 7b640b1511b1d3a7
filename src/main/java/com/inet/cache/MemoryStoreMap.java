package com.inet.cache;

import com.inet.cache.internal.AbstractMap;
import com.inet.cache.internal.MemoryExternalDataWriterFactory;

/**
 * A simple map that keeps its values in memory.
 *
 * @param <K> key
 * @param <V> value
 */
public class MemoryStoreMap<K, V> extends AbstractMap<K, V>
{
    /**
     * The constructor with default values.
     */
    public MemoryStoreMap()
    {
        // Keeps values with the in-memory writer factory and the FrequentlyChanged strategy.
        super( new MemoryExternalDataWriterFactory<>(), CacheStrategy.FrequentlyChanged );
    }
}
