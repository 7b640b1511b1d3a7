package com.inet.cache.internal;

import javax.annotation.Nullable;

/**
 * Implementation of a {@link ExternalDataWriterFactory} that keeps the data only in memory.
 *
 * @param <K> Key object for the cached data.
 * @param <V> cached data object
 */
public class MemoryExternalDataWriterFactory<K, V> extends ExternalDataWriterFactory<K, V> {

    @Override
    @Nullable
    ExternalData<K, V> toExternalData(K key, V data) throws Exception {
        // Null means the value gets no external copy and exists only in memory.
        return null;
    }

    @Override
    void onFinalize() {
        // nothing to do
    }
}
