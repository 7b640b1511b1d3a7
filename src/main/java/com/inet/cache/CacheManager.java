package com.inet.cache;

import com.inet.annotations.InternalApi;
import com.inet.cache.internal.HardDiskExternalDataWriterFactory;
import com.inet.cache.internal.MemoryObserver;

import java.io.File;

import javax.annotation.Nullable;

/**
 * The common place where all cache elements are controlled.
 *
 */
@InternalApi
public class CacheManager
{

    /**
     * Static access only; no instances.
     */
    private CacheManager()
    {
    }

    /**
     * Check if there are too low memory.
     *
     * @return true if we need to buffer some objects while putting new one
     */
    public static boolean checkMemory()
    {
        return MemoryObserver.checkMemory();
    }

    /**
     * This will check the space of the default cache directory and throw an
     * IllegalStateException if there is not enough space.
     *
     * @param sizeNeeded the size that you want to reduce as free disk space.
     * @throws IllegalStateException if size bytes are bigger than the available
     *             free disk space in default cache dir
     */
    public static void checkHardDiskSpace( long sizeNeeded ) throws IllegalStateException
    {
        checkHardDiskSpace( sizeNeeded, null );
    }

    /**
     * This will check the space of the providen directory (or the default cache
     * directory if null will be passed as the directory parameter) and throw an
     * IllegalStateException if there is not enough space.
     *
     * @param sizeNeeded the size that you want to reduce as free disk space.
     * @param directory the directory that you want to check free disk space
     * @throws IllegalStateException if size bytes are bigger than the available
     *             free disk space in default cache dir
     */

    public static void checkHardDiskSpace( long sizeNeeded, @Nullable File directory ) throws IllegalStateException
    {
        // A null directory means the default cache directory.
        if( directory == null )
        {
            directory = HardDiskExternalDataWriterFactory.getDefaultDir();
        }
        long freeSpace = HardDiskExternalDataWriterFactory.freeSpace( directory );

        // A fixed 50,000,000-byte reserve is added on top of the request. For example, sizeNeeded
        // 10,000,000 throws when free space is below 60,000,000. A sizeNeeded close to
        // Long.MAX_VALUE overflows to a negative sum and never throws.
        final long minSpaceRequirement = sizeNeeded + 50000000L; // 50 MB limit
        // A reported free space of zero or less skips the check entirely and never throws.
        if( freeSpace > 0 && freeSpace < minSpaceRequirement )
        {
            throw new IllegalStateException( "Not enough free disk space. Current free space is: " + freeSpace
                                             + " Location: " + directory );
        }
    }

    /**
     * Stop the memory observer.
     */
    public static void stopMemoryObserver()
    {
        MemoryObserver.stopMemoryObserver();
    }

    /**
     * Add new listener which will be informed if there is too low memory.
     *
     * @param listener callback which will be called if there is low memory
     */
    public static void addMemoyListener( MemoryListener listener )
    {
        MemoryObserver.addMemoyListener( listener );
    }

}
