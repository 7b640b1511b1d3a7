package com.inet.cache.internal;

import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.annotation.Nonnull;

/**
 * Writes the values that an {@link ExternalDataMap} swaps out into a file of the cache directory. The file is deleted
 * on shutdown, or when it was closed and all of its data was deleted.
 *
 * @param <K> type of the keys
 * @param <V> type of the values
 */
class FileExternalDataWriter<K, V> implements ShutdownFinalizer {

    /**
     * The file is created in the constructor and registered for deletion on shutdown.
     */
    @Nonnull
    private final File file;

    /**
     * the open file, null after {@link #closeResources()} or {@link #onShutdown()}
     */
    private RandomAccessFile raf;

    /**
     * The next write position. The file only grows, and space of deleted data is never reused.
     */
    private long length;

    /**
     * count of the written data that was not deleted yet
     */
    private int liveCount;

    /**
     * Once this is set, save throws, and the file is deleted as soon as no written data is live.
     */
    private boolean closed;

    /**
     * Makes deleteFile act only once. Reads after the deletion throw.
     */
    private boolean deleted;

    /**
     * Creates a new file in the given directory.
     *
     * @param directory the cache directory
     * @throws IllegalStateException if the file can not be created
     */
    FileExternalDataWriter( @Nonnull File directory ) throws IllegalStateException {
        try {
            directory.mkdirs();
            file = File.createTempFile( "inet", ".data", directory );
            raf = new RandomAccessFile( file, "rw" );
        } catch( IOException e ) {
            throw new IllegalStateException( "Can not create cache file in " + directory, e );
        }
        ShutdownManager.deleteOnShutdown( file );
    }

    /**
     * Returns the count of bytes written to the file.
     *
     * @return the file length
     */
    synchronized long getFileLength() {
        return length;
    }

    /**
     * Appends the value to the file.
     *
     * @param key the key of the value
     * @param value the value
     * @return the data that loads the value again
     * @throws IOException if the value can not be serialized or written
     * @throws IllegalStateException if the file is already closed
     */
    ExternalData<K, V> save( K key, V value ) throws IOException, IllegalStateException {
        // Serialization runs outside the lock, so threads contend only for the file write.
        byte[] data = ExternalData.toBytes( value );
        synchronized( this ) {
            if( closed ) {
                throw new IllegalStateException( "Cache file is closed: " + file );
            }
            // Records are raw bytes with no length prefix. Position and size are kept only in the
            // returned FileExternalData.
            long position = length;
            raf.seek( position );
            raf.write( data );
            length += data.length;
            liveCount++;
            return new FileExternalData( position, data.length );
        }
    }

    /**
     * Reads the data at the given position.
     */
    private synchronized byte[] read( long position, int size ) throws IOException {
        if( deleted ) {
            throw new IllegalStateException( "Cache file was deleted: " + file );
        }
        byte[] data = new byte[size];
        // After closeResources raf is null but live data may still be loaded, so each such read
        // opens a read-only handle of its own.
        if( raf != null ) {
            raf.seek( position );
            raf.readFully( data );
        } else {
            try( RandomAccessFile in = new RandomAccessFile( file, "r" ) ) {
                in.seek( position );
                in.readFully( data );
            }
        }
        return data;
    }

    /**
     * Called when written data is deleted. Deletes the file if it is closed and holds no more data.
     */
    private synchronized void release() {
        // The file is deleted only when it is both closed and holds no live data.
        liveCount--;
        if( closed && liveCount <= 0 ) {
            deleteFile();
        }
    }

    /**
     * Closes the file for writing. Data that was already written can still be loaded. The file is deleted as soon as
     * all of its data is deleted.
     */
    synchronized void closeResources() {
        closed = true;
        closeFile();
        if( liveCount <= 0 ) {
            deleteFile();
        }
    }

    /**
     * Closes and deletes the file.
     */
    @Override
    public synchronized void onShutdown() {
        closed = true;
        closeFile();
        deleteFile();
    }

    private void closeFile() {
        if( raf != null ) {
            try {
                raf.close();
            } catch( IOException e ) {
                MemoryObserver.logger.error( e );
            }
            raf = null;
        }
    }

    private void deleteFile() {
        if( !deleted ) {
            deleted = true;
            ShutdownManager.delete( file );
        }
    }

    /**
     * A value in the file.
     */
    private class FileExternalData extends ExternalData<K, V> {

        private final long position;

        private final int size;

        FileExternalData( long position, int size ) {
            this.position = position;
            this.size = size;
        }

        @SuppressWarnings( "unchecked" )
        @Override
        public V load( ExternalDataMapEntry<K, V> ref ) {
            try {
                return (V)fromBytes( read( position, size ) );
            } catch( IOException | ClassNotFoundException e ) {
                throw new IllegalStateException( "Can not load the cache value of " + ref.getKey(), e );
            }
        }

        @Override
        long getSize() {
            return size;
        }

        @Override
        void prepare() {
            // Counts this data as deleted. The file goes away only once it is also closed.
            release();
        }
    }
}
