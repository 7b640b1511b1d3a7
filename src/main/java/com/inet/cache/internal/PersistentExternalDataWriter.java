package com.inet.cache.internal;

import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.classloader.ObjectStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Stores the values of a {@link com.inet.cache.PersistenceStoreMap} in a data file and their keys in an index file, so
 * that the map finds its values again after a restart. Each value is written with the class of its serializer, which
 * reads it again.
 * <p>
 * A record of the index file holds: valid flag, position and size of the value in the data file, length and data of
 * the serialized key. A record of the data file holds: length and data of the serialized value.
 */
class PersistentExternalDataWriter implements ShutdownFinalizer {

    private RandomAccessFile data;

    private RandomAccessFile index;

    private ExternalDataMap<PersistenceKey, InetSerializable> map;

    /**
     * Opens or creates the files of the storage.
     *
     * @param directory the directory of the storage
     * @param baseFileName the base name of the files
     * @throws IOException if the files can not be opened
     */
    PersistentExternalDataWriter( @Nonnull File directory, @Nonnull String baseFileName ) throws IOException {
        // Opened read-write and created if missing. Existing content is kept so open can restore
        // it.
        data = new RandomAccessFile( new File( directory, baseFileName + ".data" ), "rw" );
        index = new RandomAccessFile( new File( directory, baseFileName + ".index" ), "rw" );
    }

    /**
     * Reads the index and puts all stored values into the map. The values are loaded on their first access.
     *
     * @param externalDataMap the map of this storage
     * @throws IOException if the index can not be read
     */
    synchronized void open( ExternalDataMap<PersistenceKey, InetSerializable> externalDataMap ) throws IOException {
        this.map = externalDataMap;
        Map<PersistenceKey, PersistenceExternalData> stored = new LinkedHashMap<>();
        Map<PersistenceKey, Integer> indexPositions = new LinkedHashMap<>();
        long dataLength = data.length();
        long indexLength = index.length();
        index.seek( 0 );
        while( index.getFilePointer() < indexLength ) {
            // Index positions are handled as int throughout, also in save and removeEntry.
            int indexPosition = (int)index.getFilePointer();
            try {
                boolean valid = index.readBoolean();
                long position = index.readLong();
                long size = index.readLong();
                byte[] keyData = new byte[index.readInt()];
                index.readFully( keyData );
                // The value record needs a 4-byte length prefix plus size bytes. For example,
                // position 100 and size 50 require a data file of at least 154 bytes. Records that
                // fail this, or are marked invalid, are skipped.
                if( valid && position + 4 + size <= dataLength ) {
                    PersistenceKey key = (PersistenceKey)ExternalData.fromBytes( keyData );
                    stored.put( key, new PersistenceExternalData( this, position, size, indexPosition ) );
                    // When a key appears twice, the later record wins. The older index record is
                    // marked invalid so it is skipped on the next open. removeEntry moves the file
                    // pointer, so reading resumes at the saved position.
                    Integer older = indexPositions.put( key, Integer.valueOf( indexPosition ) );
                    if( older != null ) {
                        // a newer value of the same key replaces the older one
                        long next = index.getFilePointer();
                        removeEntry( older.intValue() );
                        index.seek( next );
                    }
                }
            } catch( EOFException e ) {
                // an incomplete record at the end from an interrupted write
                index.setLength( indexPosition );
                break;
            } catch( ClassNotFoundException e ) {
                throw new IOException( e );
            }
        }
        // Only the external data is handed to the map. Values are deserialized on first access.
        for( Map.Entry<PersistenceKey, PersistenceExternalData> entry : stored.entrySet() ) {
            externalDataMap.putExternalData( entry.getKey(), entry.getValue() );
        }
    }

    /**
     * Writes the value and adds its key to the index.
     *
     * @param key the key of the value
     * @param value the value
     * @return the data that loads the value again
     * @throws IOException if the value can not be written
     * @throws IllegalStateException if the storage is closed
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    PersistenceExternalData save( PersistenceKey key, InetSerializable value ) throws IOException, IllegalStateException {
        // The serializer class is written first, so loadValue can create it through its no-arg
        // constructor and let it read the value. Serialization runs outside the lock.
        InetSerializable.Serializer serializer = value.getSerializer();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ObjectOutputStream out = new ObjectStreams.CacheObjectOutputStream( bytes ) ) {
            out.writeObject( serializer.getClass() );
            serializer.write( value, out );
        }
        byte[] valueData = bytes.toByteArray();
        byte[] keyData = ExternalData.toBytes( key );
        synchronized( this ) {
            if( data == null ) {
                throw new IllegalStateException( "Persistence cache is closed" );
            }
            // The data record is written before the index record. An interrupted write then leaves
            // either data with no index record, which is never restored, or a partial index
            // record, which open truncates.
            long position = data.length();
            data.seek( position );
            data.writeInt( valueData.length );
            data.write( valueData );

            // An index record takes 1 + 8 + 8 + 4 bytes plus the key bytes, so a 10-byte key uses
            // 31 bytes.
            int indexPosition = (int)index.length();
            index.seek( indexPosition );
            index.writeBoolean( true );
            index.writeLong( position );
            index.writeLong( valueData.length );
            index.writeInt( keyData.length );
            index.write( keyData );
            return new PersistenceExternalData( this, position, valueData.length, indexPosition );
        }
    }

    /**
     * Loads the value that was written at the given position.
     *
     * @param ref the entry of the value
     * @param position the position in the data file
     * @return the value
     * @throws IllegalStateException if the value can not be read
     */
    @SuppressWarnings( "rawtypes" )
    InetSerializable loadValue( ExternalDataMapEntry<PersistenceKey, InetSerializable> ref, long position ) throws IllegalStateException {
        try {
            byte[] valueData;
            synchronized( this ) {
                if( data == null ) {
                    throw new IllegalStateException( "Persistence cache is closed" );
                }
                data.seek( position );
                // The int prefix gives the length of the serialized value that follows.
                valueData = new byte[data.readInt()];
                data.readFully( valueData );
            }
            // Deserialization runs outside the lock, so only the file read is serialized between
            // threads.
            try( ObjectInputStream in = new ObjectStreams.CacheObjectInputStream( new ByteArrayInputStream( valueData ) ) ) {
                Class<?> serializerClass = (Class<?>)in.readObject();
                InetSerializable.Serializer serializer = (InetSerializable.Serializer)serializerClass.getDeclaredConstructor().newInstance();
                return (InetSerializable)serializer.read( in );
            }
        } catch( IOException | ReflectiveOperationException e ) {
            throw new IllegalStateException( "Can not load the persistent value of " + ref.getKey(), e );
        }
    }

    /**
     * Marks the index record at the given position as removed, so that its value is not restored again.
     *
     * @param indexPosition the position of the record in the index file
     */
    synchronized void removeEntry( int indexPosition ) {
        // After shutdown the index is closed, and removals are ignored.
        if( index == null ) {
            return;
        }
        try {
            // Only the leading valid flag of the record is overwritten. The rest stays in place.
            index.seek( indexPosition );
            index.writeBoolean( false );
        } catch( IOException e ) {
            MemoryObserver.logger.error( e );
        }
    }

    /**
     * Writes all values of the map that are only in memory and closes the files.
     */
    @Override
    public void onShutdown() {
        // Values that exist only in memory are written before the files are closed. This runs
        // outside the synchronized block.
        ExternalDataMap<PersistenceKey, InetSerializable> externalDataMap = map;
        if( externalDataMap != null ) {
            try {
                externalDataMap.swapAll();
            } catch( Exception e ) {
                MemoryObserver.logger.error( e );
            }
        }
        synchronized( this ) {
            try {
                if( data != null ) {
                    data.close();
                }
                if( index != null ) {
                    index.close();
                }
            } catch( IOException e ) {
                MemoryObserver.logger.error( e );
            }
            // The null fields mark the storage as closed: save and loadValue throw, and
            // removeEntry returns.
            data = null;
            index = null;
        }
    }
}
