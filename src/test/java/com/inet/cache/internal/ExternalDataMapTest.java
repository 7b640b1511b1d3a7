/*
 * Runs the same put, swap and read-back cycle against each external data writer factory through an
 * anonymous AbstractMap, then checks what each backend leaves behind. The memory factory keeps
 * values in memory after swapAll, while the hard disk, persistence and database factories move
 * each value out. The hard disk, persistence and database tests end with onFinalize and show that
 * a value still swapped out can no longer be read, with IllegalStateException.
 */
package com.inet.cache.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.TestServer;
import com.inet.cache.CacheStrategy;
import com.inet.cache.ConnectionFactory;
import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;
import com.inet.cache.CacheTest.Note;

/**
 * An {@link ExternalDataMap} swaps its values out and reads them back through each writer factory.
 */
public class ExternalDataMapTest {

    /**
     * A new temporary directory for each test, so swap files and persistence files of one test
     * never meet those of another.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /** A map over the given factory, as the maps of the cache package are made. */
    private static <K, V> AbstractMap<K, V> map( ExternalDataWriterFactory<K, V> factory ) {
        // The empty anonymous subclass is enough to create an AbstractMap over the factory with
        // the Normal strategy.
        return new AbstractMap<K, V>( factory, CacheStrategy.Normal ) {
        };
    }

    /** Puts three values, swaps them out and reads them back. */
    private static <K> void swapRoundTrip( AbstractMap<K, Object> map, List<K> keys, boolean swaps ) throws Exception {
        // A String, a mutable ArrayList and an int array, so each factory has to round-trip more
        // than one kind of value; a fourth key would make values.get throw
        // IndexOutOfBoundsException.
        List<Object> values = List.of( "text", new ArrayList<>( Arrays.asList( 1, 2, 3 ) ), new int[] { 7, 8 } );
        for( int i = 0; i < keys.size(); i++ ) {
            map.put( keys.get( i ), values.get( i ) );
        }
        map.swapAll();
        for( K key : keys ) {
            // With swaps true, no value may stay in memory and each must have a positive swap
            // size; with false, both checks are inverted.
            assertEquals( swaps, map.getIfInMemeory( key ) == null, String.valueOf( key ) );
            assertEquals( swaps, map.getSwapSize( key ) > 0 );
        }
        assertEquals( "text", map.get( keys.get( 0 ) ) );
        assertEquals( List.of( 1, 2, 3 ), map.get( keys.get( 1 ) ) );
        // int arrays have no value equality, so the contents are compared element by element.
        assertArrayEquals( new int[] { 7, 8 }, (int[])map.get( keys.get( 2 ) ) );
        map.remove( keys.get( 1 ) );
        assertNull( map.get( keys.get( 1 ) ) );
        // Three puts minus one removal leave 2 entries for every backend.
        assertEquals( 2, map.size() );
    }

    @Test
    void memoryAndHardDisk() throws Exception {
        swapRoundTrip( map( new MemoryExternalDataWriterFactory<>() ), List.of( "a", "b", "c" ), false );

        File cacheDir = dir.resolve( "swap" ).toFile();
        // The factory writes its swap files into this subfolder, whose file count is checked
        // below.
        HardDiskExternalDataWriterFactory<String, Object> factory = new HardDiskExternalDataWriterFactory<>( cacheDir );
        AbstractMap<String, Object> disk = map( factory );
        swapRoundTrip( disk, List.of( "a", "b", "c" ), true );

        // a full swap file is closed and a new one is opened; the old one is deleted when its last value is gone
        for( int i = 0; i < 6; i++ ) {
            // Each array is a quarter of SWAP_FILE_SIZE and swapAll runs after every put, so the
            // six arrays together with a and c fill more than one swap file.
            byte[] big = new byte[HardDiskExternalDataWriterFactory.SWAP_FILE_SIZE / 4];
            Arrays.fill( big, (byte)i );
            disk.put( "big" + i, big );
            disk.swapAll();
        }
        assertEquals( 2, cacheDir.list().length );
        assertEquals( 5, ((byte[])disk.get( "big5" ))[100] );
        assertEquals( 1, ((byte[])disk.get( "big1" ))[100] );
        disk.remove( "a" );
        disk.remove( "c" );
        for( int i = 0; i < 5; i++ ) {
            disk.remove( "big" + i );
        }
        // Only big5 is left (b was removed in swapRoundTrip), and exactly one file remains.
        assertEquals( 1, cacheDir.list().length );
        // swapAll first moves big5 out of memory, so the final get must read from a file that
        // onFinalize has deleted.
        disk.swapAll();
        factory.onFinalize();
        assertEquals( 0, cacheDir.list().length );
        assertThrows( IllegalStateException.class, () -> disk.get( "big5" ) ); // swapped out to a deleted file
    }

    @Test
    void persistence() throws Exception {
        PersistenceExternalDataWriterFactory factory = new PersistenceExternalDataWriterFactory( dir.toFile(), "p" );
        AbstractMap<PersistenceKey, InetSerializable> map = map( factory );
        for( String k : List.of( "x", "y" ) ) {
            map.put( new PersistenceKey( k ), new Note( k + "-value" ) );
        }
        map.swapAll();
        assertNull( map.getIfInMemeory( new PersistenceKey( "x" ) ) );
        // y is read back while the files are open; x stays swapped out for the read after
        // onFinalize.
        assertEquals( "y-value", ((Note)map.get( new PersistenceKey( "y" ) )).text );
        factory.onFinalize();
        assertThrows( IllegalStateException.class, () -> map.get( new PersistenceKey( "x" ) ) ); // the files are closed
    }

    @Test
    void database() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is open, so
        // each new connection sees the same data.
        ConnectionFactory connections = () -> DriverManager.getConnection( "jdbc:h2:mem:cache;DB_CLOSE_DELAY=-1" );
        DatabaseExternalDataWriterFactory<Integer, Object> factory = new DatabaseExternalDataWriterFactory<>( connections, "SWAPDATA" );
        AbstractMap<Integer, Object> map = map( factory );
        swapRoundTrip( map, List.of( 1, 2, 3 ), true );
        assertEquals( 3, rows( connections ) ); // the removed value's row stays until the shutdown
        // a second writer on the same table keeps its rows apart
        AbstractMap<Integer, Object> second = map( new DatabaseExternalDataWriterFactory<>( connections, "SWAPDATA" ) );
        second.put( 1, "other" );
        second.swapAll();
        assertEquals( "other", second.get( 1 ) );
        assertEquals( "text", map.get( 1 ) );
        map.swapAll();
        factory.onFinalize();
        // One row is left, matching the second writer's single value, after the first writer's
        // rows are gone.
        assertEquals( 1, rows( connections ) );
        assertThrows( IllegalStateException.class, () -> map.get( 3 ) );
        // A table name with a space is refused at construction with SQLException.
        assertThrows( SQLException.class, () -> new DatabaseExternalDataWriterFactory<>( connections, "NO TABLE" ) );
    }

    private static int rows( ConnectionFactory connections ) throws SQLException {
        // Opens a new connection per count and closes connection, statement and result set through
        // try-with-resources; COUNT(*) yields exactly one row, so one call to next is enough.
        try( Connection con = connections.getConnection(); Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery( "SELECT COUNT(*) FROM SWAPDATA" ) ) {
            rs.next();
            return rs.getInt( 1 );
        }
    }
}
