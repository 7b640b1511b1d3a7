package com.inet.cache.internal;

import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;

/**
 * External data for a {@link PersistenceExternalDataWriterFactory}.
 */
public class PersistenceExternalData extends ExternalData<PersistenceKey, InetSerializable> {

    private final PersistentExternalDataWriter writer;

    /**
     * Offset in the writer's file used to load the value.
     */
    private final long position;

    private final long size;

    /**
     * Used only by prepare() to remove this entry from the writer's index.
     */
    private final int indexPosition;

    /**
     * Create a new instance.
     * 
     * @param writer that holds the data
     * @param position of the data in the file
     * @param size of the data on the file
     * @param indexPosition of the data entry in the index
     */
    PersistenceExternalData(PersistentExternalDataWriter writer, long position, long size, int indexPosition) {
        this.writer = writer;
        this.position = position;
        this.size = size;
        this.indexPosition = indexPosition;
    }

    @Override
    public InetSerializable load(ExternalDataMapEntry<PersistenceKey, InetSerializable> ref) {
        return writer.loadValue(ref, position);
    }

    @Override
    long getSize() {
        return size;
    }

    @Override
    void prepare() {
        // Removes this entry from the writer's index. The stored position and size stay unchanged,
        // and load() still reads from position.
        writer.removeEntry(indexPosition);
    }
}
