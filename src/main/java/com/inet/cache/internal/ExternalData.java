package com.inet.cache.internal;

import com.inet.classloader.ObjectStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A value of an {@link ExternalDataMap} that was written to an external storage. It is created by the writer of an
 * {@link ExternalDataWriterFactory} and loads the value back from there.
 *
 * @param <K> type of the key
 * @param <V> type of the value
 */
public abstract class ExternalData<K, V> {

    /**
     * Loads the value from the external storage.
     *
     * @param ref the entry of the map that holds this data
     * @return the value
     * @throws IllegalStateException if the value can not be read
     */
    public abstract V load( ExternalDataMapEntry<K, V> ref );

    /**
     * Returns the size of the value in the external storage.
     *
     * @return the size in bytes
     */
    abstract long getSize();

    /**
     * Prepares the removal of this data: the writer forgets it, so that it is not loaded or restored again.
     */
    void prepare() {
        // nothing to release by default
    }

    /**
     * Deletes this data because its entry was removed from the map.
     */
    void delete() {
        // A subclass that releases in prepare therefore also releases on delete.
        prepare();
    }

    /**
     * Serializes a value for an external storage.
     *
     * @param value the value
     * @return the serialized data
     * @throws IOException if the value can not be serialized
     */
    static byte[] toBytes( Object value ) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the object stream before toByteArray flushes its buffered block data into the
        // array.
        try( ObjectOutputStream out = new ObjectStreams.CacheObjectOutputStream( bytes ) ) {
            out.writeObject( value );
        }
        return bytes.toByteArray();
    }

    /**
     * Deserializes a value that was serialized with {@link #toBytes(Object)}.
     *
     * @param data the serialized data
     * @return the value
     * @throws IOException if the data can not be read
     * @throws ClassNotFoundException if a class of the value can not be found
     */
    static Object fromBytes( byte[] data ) throws IOException, ClassNotFoundException {
        // Reads with the stream type that matches toBytes. The data holds exactly one object.
        try( ObjectInputStream in = new ObjectStreams.CacheObjectInputStream( new ByteArrayInputStream( data ) ) ) {
            return in.readObject();
        }
    }
}
