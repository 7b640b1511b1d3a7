/*
 * Points to a value held by a DatabaseExternalDataWriter: load passes the entry and its offset to
 * that writer's loadValue, and getSize returns the size given at construction.
 */
package com.inet.cache.internal;

class ReaderBackedExternalData<K, V> extends ExternalData<K, V> {

    private final DatabaseExternalDataWriter<K, V> reader;

    private final int offset;

    private final long size;

    ReaderBackedExternalData(DatabaseExternalDataWriter<K, V> reader, int offset, long size) {
        this.reader = reader;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public V load(ExternalDataMapEntry<K, V> ref) {
        return reader.loadValue(ref, offset);
    }

    @Override
    long getSize() {
        return size;
    }

}
