package com.inet.cache;

import com.inet.cache.internal.AbstractMap;
import com.inet.cache.internal.PersistenceExternalDataWriterFactory;

import java.io.File;
import java.io.IOException;

/**
 * This map store and restore data from files in a directory.
 */
public class PersistenceStoreMap extends AbstractMap<PersistenceKey, InetSerializable>
{

    private final PersistenceExternalDataWriterFactory writerFactory;

    /**
     * Only put() checks this flag. Reads and removes still work after close().
     */
    private boolean closed;

    public PersistenceStoreMap( File directory ) throws IOException
    {
        this( directory, "persistence" );
    }

    /**
     *
     * @param directory the directory for the storage
     * @param baseFileName the base name of the storage files
     * @throws IOException thrown by PersistenceExternalDataWriterFactory
     */
    public PersistenceStoreMap( File directory, String baseFileName ) throws IOException
    {
        this( createWriterFactory( directory, baseFileName ) );
    }

    /**
     * Both super and the field receive the same factory instance, so close() finalizes the writer
     * the map actually uses.
     */
    private PersistenceStoreMap( PersistenceExternalDataWriterFactory writerFactory ) throws IOException
    {
        super( writerFactory, CacheStrategy.Normal );
        this.writerFactory = writerFactory;
    }

    private static PersistenceExternalDataWriterFactory createWriterFactory( File directory, String baseFileName ) throws IOException
    {
        // An existing regular file is rejected. A missing directory is created together with its
        // parents before the factory opens it.
        if( directory.isFile() )
        {
            throw new IllegalArgumentException( "directory must not reference existing file" );
        }
        if( !directory.exists() )
        {
            directory.mkdirs();
        }

        return new PersistenceExternalDataWriterFactory( directory, baseFileName );
    }

    /**
     * Generate a map that store and restore data from the given directory.
     *
     * @param directory the directory for the storage
     * @return the PersistenceStoreMap
     * @throws java.io.IOException throw by PersistenceExternalDataWriterFactory
     * @deprecated Use {@link #PersistenceStoreMap(java.io.File)} instead
     */
    @Deprecated
    public static PersistenceStoreMap newInstance( File directory ) throws IOException
    {
        return new PersistenceStoreMap( directory );
    }

    /**
     * Runs on garbage collection and writes out all data when close() was never called.
     */
    @Override
    protected void finalize() throws Throwable
    {
        // In case close() is not called we save all data now
        swapAll();
    }

    @Override
    public InetSerializable put( PersistenceKey key, InetSerializable value ) throws IllegalStateException
    {
        if( closed )
        {
            throw new IllegalStateException( "PersistenceStoreMap is closed" );
        }
        return super.put( key, value );
    }

    /**
     * Close this map. After calling this method put() is no longer possible.
     */
    public void close()
    {
        // The flag is set before finalizing the factory, so put() is refused even if onFinalize()
        // throws.
        closed = true;
        writerFactory.onFinalize();
    }

}
