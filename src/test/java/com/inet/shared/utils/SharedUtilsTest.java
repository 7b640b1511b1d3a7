/*
 * Checks how Version parses and orders version strings, that WeakValueMap drops values once they
 * are garbage collected, that FrequencyCounter counts only within its time window, and that
 * MonitorFactory returns one monitor per equal key.
 */
package com.inet.shared.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class SharedUtilsTest {

    @Test
    public void versionOrdering() {
        List<Version> versions = new ArrayList<>();
        // Numeric parts compare as numbers, so 9.10 sorts above 9.2.1, and 9.2.0-beta sorts above
        // the plain 9.2.
        for( String v : new String[] { "10.0", "9.2.1", "9.10", "9.2", "9.2.0-beta", "${version}", "" } ) {
            versions.add( new Version( v ) );
        }
        Collections.sort( versions );
        List<String> sorted = new ArrayList<>();
        for( Version v : versions ) {
            sorted.add( v.toString() );
        }
        // an empty version is the lowest, an unexpanded placeholder the highest
        assertEquals( Arrays.asList( "", "9.2", "9.2.0-beta", "9.2.1", "9.10", "10.0", "${version}" ), sorted );
        // The letter suffix is dropped from the version string, and the number compares equal to
        // 23.10.165.
        Version beta = new Version( "23.10.165b" );
        assertEquals( "23.10.165", beta.toVersionString() );
        assertTrue( beta.isHigherThan( new Version( "23.10.99" ) ) );
        assertTrue( beta.isHigherOrEquals( new Version( "23.10.165" ) ) );
        assertFalse( beta.isHigherThan( new Version( "23.10.165" ) ) );
        // A part that is not a number reads as 0.
        assertEquals( 0, new Version( "abc.def" ).getMajor() );
        assertTrue( Version.getJavaVersion().getMajor() >= 17 );
    }

    @Test
    public void weakValueMap() throws InterruptedException {
        // The supplier creates the backing map that holds the entries.
        WeakValueMap<String, Object> map = new WeakValueMap<>( HashMap::new );
        Object kept = new Object();
        map.put( "kept", kept );
        map.put( "lost", new Object() );
        assertSame( kept, map.get( "kept" ) );
        assertSame( kept, map.getEntry( "kept" ).getValue() );
        // System.gc only requests a collection, so it is retried up to 50 times until the value
        // without a strong reference is gone.
        for( int i = 0; i < 50 && map.get( "lost" ) != null; i++ ) {
            System.gc();
            Thread.sleep( 10 );
        }
        assertNull( map.get( "lost" ) );
        assertNull( map.getEntry( "lost" ) );
        map.put( "other", kept ); // removes the entries of the collected values
        // Two entries remain, kept and other; the entry of the collected value is gone.
        assertEquals( 2, map.size() );
        assertEquals( kept, map.remove( "other" ) );

        Map<String, Object> used = new HashMap<>();
        used.put( "x", kept );
        // A map that already holds entries is refused.
        assertThrows( IllegalArgumentException.class, () -> new WeakValueMap<>( used ) );
    }

    @Test
    public void frequencyCounter() throws InterruptedException {
        // 650 ms is longer than the 400 ms window plus one of its parts, so every earlier
        // increment has expired by then.
        FrequencyCounter counter = new FrequencyCounter( 400, 4 );
        for( int i = 0; i < 3; i++ ) {
            counter.increment();
        }
        assertEquals( 3, counter.getCount() );
        Thread.sleep( 650 ); // more than the window and a bucket
        assertEquals( 0, counter.getCount() );
        counter.increment();
        assertEquals( 1, counter.getCount() );
        // A window of 3 split into 4 parts is refused.
        assertThrows( IllegalArgumentException.class, () -> new FrequencyCounter( 3, 4 ) );
    }

    @Test
    public void monitorFactory() {
        // new String creates a distinct object, so getting the same monitor for an equal but
        // separate key shows that keys are compared by equality.
        String key = new String( "resource" );
        Object monitor = MonitorFactory.get( key );
        assertSame( monitor, MonitorFactory.get( key ) );
        assertSame( monitor, MonitorFactory.get( new String( "resource" ) ) ); // equal keys share the monitor
        assertNotSame( monitor, MonitorFactory.get( "other" ) );
    }
}
