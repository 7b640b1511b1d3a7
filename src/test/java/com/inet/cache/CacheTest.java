/*
 * Tests the cache maps by building each map, driving it through puts, swaps, removals and closes,
 * and asserting what it shows after each step. The persistence tests reopen a store over the same
 * temporary folder to prove that entries, changes and removals outlive a close. The memory
 * observer test lowers the global thresholds and restores them in a finally block, so later tests
 * see the normal limits again. The image test writes images of four pixel layouts through a
 * persistence map and through the raster serializer alone, and compares them pixel by pixel.
 */
package com.inet.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.TestServer;
import com.inet.cache.image.RasterSerializer;
import com.inet.cache.image.SerializableImage;
import com.inet.cache.internal.MemoryObserver;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.ThreadsTest;

/**
 * The maps of the cache: memory, persistence, session safe; the memory observer and the serializable images.
 */
public class CacheTest {

    /**
     * JUnit injects a new temporary directory for each test method, so every persistence store
     * here starts in an empty folder.
     */
    @TempDir
    Path dir;

    /**
     * Runs once before any test of the class, so every map below is created after TestServer.start
     * has returned.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /** A value of a persistence map with its own serializer. */
    public static class Note implements InetSerializable<Note, Note.Ser> {
        /**
         * The only state the serializer writes, so it is all that a read gets back.
         */
        public final String text;

        public Note( String text ) {
            this.text = text;
        }

        @Override
        public Ser getSerializer() {
            // Ser has no fields, so a new instance per call reads exactly what any other instance
            // wrote.
            return new Ser();
        }

        /** Writes the text only. */
        public static class Ser implements InetSerializable.Serializer<Note> {
            @Override
            public void write( Note value, ObjectOutput out ) throws IOException {
                // writeUTF writes a length prefix and then modified UTF-8, so read must call
                // readUTF in the same order; a text longer than 65535 encoded bytes makes writeUTF
                // throw UTFDataFormatException.
                out.writeUTF( value.text );
            }

            @Override
            public Note read( ObjectInput in ) throws IOException {
                return new Note( in.readUTF() );
            }
        }
    }

    private static String text( Object note ) {
        // Unwraps values of maps typed as Object: a missing entry gives null, and a value that is
        // not a Note fails with ClassCastException.
        return note == null ? null : ((Note)note).text;
    }

    @Test
    void memoryStoreMap() throws Exception {
        MemoryStoreMap<String, String> map = new MemoryStoreMap<>();
        map.put( "a", "1" );
        map.put( "b", "2" );
        // The second put on key a replaces the value, so get returns 3 and keySet still holds two
        // keys.
        map.put( "a", "3" );
        assertEquals( "3", map.get( "a" ) );
        assertEquals( Set.of( "a", "b" ), map.keySet() );
        map.swapAll(); // memory only: nothing leaves the memory
        // After swapAll the value is still found in memory and the swap size stays 0.
        assertEquals( "2", map.getIfInMemeory( "b" ) );
        assertEquals( 0, map.getSwapSize() );
        map.remove( "a" );
        assertFalse( map.containsKey( "a" ) );
        // A null value is refused with NullPointerException instead of being stored.
        assertThrows( NullPointerException.class, () -> map.put( "c", null ) );

        // entries expire after the timeout and the listeners get them
        MemoryStoreMap<String, String> timed = new MemoryStoreMap<>();
        // A timeout of 1 that must run out within the 1200 ms sleep below; the meaning of the
        // false flag is not checked here.
        timed.setTimeout( 1, false );
        // CopyOnWriteArrayList lets the listener add entries from another thread while the test
        // thread reads the list.
        List<String> expired = new CopyOnWriteArrayList<>();
        timed.addTimeoutListener( ( key, value ) -> expired.add( key + "=" + value ) );
        timed.put( "x", "1" );
        timed.put( "y", "2" );
        // For a present key, timeout returns a point in time after now in epoch milliseconds; for
        // an absent key it returns Long.MAX_VALUE.
        assertTrue( timed.timeout( "x" ) > System.currentTimeMillis() );
        assertEquals( Long.MAX_VALUE, timed.timeout( "none" ) );
        Thread.sleep( 1200 );
        // Both entries are gone once the timeout has passed, whether they are then read with get
        // or tested with containsKey.
        assertNull( timed.get( "x" ) );
        assertFalse( timed.containsKey( "y" ) );
        // Copied into a TreeSet because the test does not fix the order in which the listener
        // reports expired entries.
        assertEquals( Set.of( "x=1", "y=2" ), new TreeSet<>( expired ) );
        assertTrue( timed.isEmpty() );
    }

    @Test
    void persistenceStoreMapKeepsEntriesAcrossInstances() throws Exception {
        File folder = dir.toFile();
        // The single-argument constructor uses a default base name; the store named other further
        // down starts empty in the same folder.
        PersistenceStoreMap map = new PersistenceStoreMap( folder );
        map.put( new PersistenceKey( "one" ), new Note( "first" ) );
        map.put( new PersistenceKey( "two" ), new Note( "second" ) );
        map.put( new PersistenceKey( "three" ), new Note( "third" ) );
        map.close();
        // A closed store refuses further writes with IllegalStateException.
        assertThrows( IllegalStateException.class, () -> map.put( new PersistenceKey( "four" ), new Note( "x" ) ) );

        PersistenceStoreMap again = new PersistenceStoreMap( folder );
        // size already counts all three keys written before the close, while the next check shows
        // that no value has been loaded yet.
        assertEquals( 3, again.size() );
        assertNull( again.getIfInMemeory( new PersistenceKey( "one" ) ) ); // loaded on first access
        assertEquals( "first", text( again.get( new PersistenceKey( "one" ) ) ) );
        // The change and the removal are checked in the third instance, after this store is
        // closed.
        again.put( new PersistenceKey( "two" ), new Note( "changed" ) );
        again.remove( new PersistenceKey( "three" ) );
        again.close();

        PersistenceStoreMap third = new PersistenceStoreMap( folder );
        assertEquals( Set.of( new PersistenceKey( "one" ), new PersistenceKey( "two" ) ), third.keySet() );
        assertEquals( "changed", text( third.get( new PersistenceKey( "two" ) ) ) );
        third.put( new PersistenceKey( "one" ), new Note( "replaced" ) );
        third.remove( new PersistenceKey( "one" ) ); // a removed entry stays removed, also after a change
        third.close();
        PersistenceStoreMap fourth = new PersistenceStoreMap( folder );
        // Only two survives: one was put and then removed, and three was removed by the second
        // instance.
        assertEquals( Set.of( new PersistenceKey( "two" ) ), fourth.keySet() );
        fourth.close();

        // another base name is another store in the same folder; a file is no folder
        PersistenceStoreMap other = new PersistenceStoreMap( folder, "other" );
        assertTrue( other.isEmpty() );
        other.close();
        File file = Files.createFile( dir.resolve( "plain.txt" ) ).toFile();
        // A regular file given where a folder is expected is refused in the constructor with
        // IllegalArgumentException.
        assertThrows( IllegalArgumentException.class, () -> new PersistenceStoreMap( file ) );
    }

    @Test
    void sessionSafeStoreMapSplitsWrites() throws Exception {
        MemoryStoreMap<String, String> base = new MemoryStoreMap<>();
        // Each BaseRunnableSession is its own session; ThreadsTest.in runs the lambda for that
        // session and returns the lambda's result.
        SessionSafeStoreMap<String, String> map = new SessionSafeStoreMap<>( base );
        BaseRunnableSession a = new BaseRunnableSession(), b = new BaseRunnableSession();
        ThreadsTest.in( a, () -> map.put( "k", "a1" ) );
        assertEquals( "a1", ThreadsTest.in( b, () -> map.get( "k" ) ) ); // from the base map, kept in b's own map
        // Session a writes through, so the base map holds a2 at once.
        ThreadsTest.in( a, () -> map.put( "k", "a2" ) );
        assertEquals( "a2", base.get( "k" ) );
        assertEquals( "a1", ThreadsTest.in( b, () -> map.get( "k" ) ) ); // b keeps its value while its session lasts
        // A session that has not read k before gets the current base value a2.
        assertEquals( "a2", ThreadsTest.in( new BaseRunnableSession(), () -> map.get( "k" ) ) );
        ThreadsTest.in( b, () -> map.remove( "k" ) ); // removes from the base map and b's own map
        assertFalse( base.containsKey( "k" ) );
        assertNull( ThreadsTest.in( b, () -> map.get( "k" ) ) );
        // Session b removed k from the base map, yet a still reads a2, the value it put itself.
        assertEquals( "a2", ThreadsTest.in( a, () -> map.get( "k" ) ) );
        map.clear(); // clears the base map and the maps of all sessions
        // After clear even a's own value is gone.
        assertNull( ThreadsTest.in( a, () -> map.get( "k" ) ) );
        // The constructor refuses a null base map with NullPointerException.
        assertThrows( NullPointerException.class, () -> new SessionSafeStoreMap<String, String>( null ) );
    }

    @Test
    void memoryObserverSwapsOutWhenMemoryIsLow() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        // Events are collected and awaited with waitFor, because the listener calls may arrive
        // after the call that caused them has returned.
        CacheManager.addMemoyListener( new MemoryListener() {
            @Override
            public void onLowMemory( long exceeding ) {
                events.add( "low" );
            }

            @Override
            public void onGoodMemory() {
                events.add( "good" );
            }
        } );
        PersistenceStoreMap map = new PersistenceStoreMap( dir.toFile() );
        try {
            MemoryObserver.setPercentageThresholds( 0, 0 ); // every used byte is above the thresholds now
            for( int i = 0; i < 5; i++ ) {
                map.put( new PersistenceKey( "k" + i ), new Note( "value " + i ) );
            }
            // With both thresholds at 0, checkMemory returns false, reporting that memory is not
            // good.
            assertFalse( CacheManager.checkMemory() );
            // the background writer may hold an entry while the check runs: then the next check takes it
            waitFor( () -> CacheManager.checkMemory() || map.keySet().stream().allMatch( k -> map.getIfInMemeory( k ) == null ) );
            // At least one value was written out, so the swap size is above 0.
            assertTrue( map.getSwapSize() > 0 );
            waitFor( () -> events.contains( "low" ) );
        } finally {
            // Restored in finally so that a failed assertion does not leave the zero thresholds in
            // place for later tests.
            MemoryObserver.setPercentageThresholds( MemoryObserver.GOOD_MEMEORY_THRESHOLD, MemoryObserver.LOW_MEMEORY_THRESHOLD );
        }
        // Reading k3 brings it back from the swap.
        assertEquals( "value 3", text( map.get( new PersistenceKey( "k3" ) ) ) );
        assertTrue( CacheManager.checkMemory() );
        assertEquals( "value 3", text( map.getIfInMemeory( new PersistenceKey( "k3" ) ) ) ); // good memory: kept
        events.clear();
        map.put( new PersistenceKey( "k5" ), new Note( "wakes the observer" ) );
        // The good event comes later, so it is awaited rather than checked at once.
        waitFor( () -> events.contains( "good" ) );
        map.close();

        // A request of 1 passes; Long.MAX_VALUE / 2, which no disk can hold, is refused with
        // IllegalStateException.
        CacheManager.checkHardDiskSpace( 1, dir.toFile() );
        assertThrows( IllegalStateException.class, () -> CacheManager.checkHardDiskSpace( Long.MAX_VALUE / 2, dir.toFile() ) );
    }

    /**
     * Polls the condition every 20 ms and fails with "timed out" once 10 seconds have passed; the
     * condition is tested before the deadline, so one that is already true returns at once.
     */
    static void waitFor( java.util.function.BooleanSupplier condition ) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while( !condition.getAsBoolean() ) {
            assertTrue( System.currentTimeMillis() < end, "timed out" );
            Thread.sleep( 20 );
        }
    }

    /**
     * Fills a 37 by 23 image through setRGB with values from a Random seeded by the caller, so one
     * seed always gives the same pixels; setRGB converts each random ARGB value to the image type,
     * so gray and 565 images keep only what their format can hold.
     */
    private static BufferedImage randomImage( int type, long seed ) {
        BufferedImage img = new BufferedImage( 37, 23, type );
        Random random = new Random( seed );
        for( int y = 0; y < img.getHeight(); y++ ) {
            for( int x = 0; x < img.getWidth(); x++ ) {
                img.setRGB( x, y, random.nextInt() );
            }
        }
        return img;
    }

    /**
     * Compares the sizes, then every pixel as a default RGB int; getRGB with a null array
     * allocates width × height ints, with a scan width of one row.
     */
    private static void assertSamePixels( BufferedImage expected, BufferedImage actual ) {
        assertEquals( expected.getWidth(), actual.getWidth() );
        assertEquals( expected.getHeight(), actual.getHeight() );
        assertArrayEquals( expected.getRGB( 0, 0, expected.getWidth(), expected.getHeight(), null, 0, expected.getWidth() ),
                           actual.getRGB( 0, 0, actual.getWidth(), actual.getHeight(), null, 0, actual.getWidth() ) );
    }

    @Test
    void imagesComeBackPixelForPixel() throws Exception {
        // Packed int with alpha, three interleaved bytes, one gray byte and packed 16-bit 565;
        // each image's seed is its index.
        int[] types = { BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_USHORT_565_RGB };
        List<BufferedImage> images = new ArrayList<>();
        PersistenceStoreMap map = new PersistenceStoreMap( dir.toFile(), "images" );
        for( int i = 0; i < types.length; i++ ) {
            images.add( randomImage( types[i], i ) );
            map.put( new PersistenceKey( "img" + i ), new SerializableImage( images.get( i ), null ) );
        }
        map.close();
        // The same base name, images, opens the store written above, so each get reads an image
        // back from the folder.
        PersistenceStoreMap again = new PersistenceStoreMap( dir.toFile(), "images" );
        for( int i = 0; i < types.length; i++ ) {
            SerializableImage img = (SerializableImage)again.get( new PersistenceKey( "img" + i ) );
            assertSamePixels( images.get( i ), img );
        }
        again.close();

        // the raster alone, and a raster that is only a part of another is refused
        for( int i = 0; i < types.length; i++ ) {
            BufferedImage img = images.get( i );
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try( ObjectOutputStream out = new ObjectOutputStream( bytes ) ) {
                // Only the raster is written, so the read side rebuilds the image with the color
                // model of the original.
                RasterSerializer.write( img.getRaster(), out );
            }
            try( ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ) ) {
                assertSamePixels( img, new BufferedImage( img.getColorModel(), RasterSerializer.read( in ), false, null ) );
            }
        }
        BufferedImage img = images.get( 0 );
        // createWritableChild gives a 5 by 5 view at offset 1,1 over the parent's data buffer;
        // canWrite returns false for it, and write throws NotSerializableException.
        assertFalse( RasterSerializer.canWrite( img.getRaster().createWritableChild( 1, 1, 5, 5, 0, 0, null ) ) );
        assertThrows( NotSerializableException.class, () -> RasterSerializer.write( img.getRaster().createWritableChild( 1, 1, 5, 5, 0, 0, null ),
                                                                                    new ObjectOutputStream( new ByteArrayOutputStream() ) ) );
        // The constructor refuses a null image given with an empty byte array, and an image that
        // is already a SerializableImage.
        assertThrows( IllegalArgumentException.class, () -> new SerializableImage( null, new byte[0] ) );
        assertThrows( IllegalArgumentException.class, () -> new SerializableImage( new SerializableImage( img, null ), null ) );
    }
}
