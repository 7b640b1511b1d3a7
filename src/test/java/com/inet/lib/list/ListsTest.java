/*
 * Exercises the primitive and object lists and the primitive-keyed maps of the list package. It
 * covers growth from tiny initial capacities, shifting on insert and remove, clone independence,
 * Java serialization through the serialize helper, and errors for indexes out of range and
 * rejected values. For StringIntMap the constructor argument is the value returned for a missing
 * key, and storing that value is rejected.
 */
package com.inet.lib.list;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ListsTest {

    @SuppressWarnings( "unchecked" )
    private static <T> T serialize( T obj ) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ObjectOutputStream out = new ObjectOutputStream( bytes ) ) {
            out.writeObject( obj );
        }
        return (T)new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject();
    }

    @Test
    public void lists( @TempDir File dir ) throws Exception {
        IntList ints = new IntList( 2 );
        // 50 additions grow the list from capacity 2.
        for( int i = 0; i < 50; i++ ) {
            ints.addElement( i * 3 );
        }
        ints.insertElementAt( -1, 0 );
        // With -1 inserted at the front, the list is -1, 0, 3, 6, ... 147 (51 entries). The
        // asserts show removeElement removes the value 3, not index 3: 50 entries remain and index
        // 2 holds 6.
        ints.removeElement( 3 );
        assertEquals( 50, ints.size() );
        assertEquals( -1, ints.elementAt( 0 ) );
        assertEquals( 6, ints.elementAt( 2 ) );
        assertEquals( 2, ints.indexOf( 6 ) );
        IntList copy = (IntList)ints.clone();
        // Changing the clone leaves the original's first entry at -1, so the clone has its own
        // storage.
        copy.setElementAt( 99, 0 );
        assertEquals( -1, ints.elementAt( 0 ) );
        assertArrayEquals( ints.toArray(), serialize( ints ).toArray() );
        assertThrows( ArrayIndexOutOfBoundsException.class, () -> ints.elementAt( 50 ) );
        // Size is 50, so inserting at 52 lies beyond the end.
        assertThrows( ArrayIndexOutOfBoundsException.class, () -> ints.insertElementAt( 1, 52 ) );
        // Truncating to one entry keeps only -1, which toString shows in parentheses.
        ints.setSize( 1 );
        assertEquals( "(-1)", ints.toString() );

        ObjectList objects = new ObjectList( 1, 3 );
        objects.addElement( "a" );
        objects.addElement( 2 );
        objects.insertElementAt( null, 1 );
        assertNull( objects.elementAt( 1 ) );
        // The value 2 was added as an Integer, and removeElement matches it by value and reports
        // success.
        assertTrue( objects.removeElement( 2 ) );
        assertFalse( objects.contains( 2 ) );
        assertArrayEquals( new Object[] { "a", null }, serialize( objects ).toArray() );
        // Two entries do not fit into a one-slot array.
        assertThrows( ArrayIndexOutOfBoundsException.class, () -> objects.copyInto( new Object[1] ) );

        StringList strings = new StringList( new String[] { "b", "A", "c" } );
        assertEquals( 1, strings.indexOfIgnoreCase( "a" ) );
        assertEquals( -1, strings.indexOf( "a" ) );
        assertEquals( "", strings.containsDuplicates() );
        strings.addElement( "B" );
        // The result is "b" although "B" was added, so the duplicate check ignores case. An empty
        // string means no duplicate.
        assertEquals( "b", strings.containsDuplicates() );
        strings.sort();
        // Uppercase letters sort before lowercase ones, as in natural String order.
        assertEquals( "(A, B, b, c)", strings.toString() );
        File file = new File( dir, "list.txt" );
        strings.save( file );
        StringList loaded = new StringList();
        loaded.load( file );
        assertArrayEquals( strings.toArray(), loaded.toArray() );

        CharList chars = new CharList();
        chars.addElement( 'x' );
        chars.insertElementAt( 'y', 0 );
        assertEquals( 'y', chars.elementAt( 0 ) );
        assertEquals( 1, chars.indexOf( 'x' ) );

        IntArrayList arrays = new IntArrayList();
        int[] pair = { 1, 2 };
        arrays.addElement( pair );
        assertTrue( arrays.contains( pair ) );

        PairList<String, Integer> pairs = new PairList<>();
        pairs.add( new PairList.Pair<>( "k", 1 ) );
        pairs.add( new PairList.Pair<>( "k", 2 ) );
        assertEquals( 2, pairs.get( 1 ).getSecond() );
        assertEquals( "k", pairs.get( 0 ).getFirst() );
    }

    @Test
    public void maps() throws Exception {
        CharIntMap charInts = new CharIntMap();
        for( char c = 'a'; c <= 'z'; c++ ) {
            charInts.put( c, c - 'a' ); // grows beyond the initial capacity
        }
        assertEquals( 26, charInts.size() );
        // Overwriting 'z' returns its previous value 25 ('z' - 'a').
        assertEquals( 25, charInts.put( 'z', 100 ) );
        assertEquals( 100, charInts.get( 'z' ) );
        assertEquals( CharIntMap.NULL_VAL, charInts.get( 'A' ) );
        assertEquals( 'a', charInts.minKey() );
        assertEquals( 'z', charInts.maxKey() );
        assertEquals( 3, charInts.remove( 'd' ) );
        assertEquals( CharIntMap.NULL_VAL, charInts.remove( 'd' ) );
        assertEquals( 25, charInts.size() );
        // The range 'a' to 'e' includes both ends, giving five slots; the removed 'd' reads as
        // NULL_VAL.
        int[] values = charInts.getArray( int.class, 'a', 'e' );
        assertArrayEquals( new int[] { 0, 1, 2, CharIntMap.NULL_VAL, 4 }, values );
        assertThrows( IllegalArgumentException.class, () -> charInts.put( 'x', -5 ) );
        assertThrows( IllegalArgumentException.class, () -> new CharIntMap( 10, 2f ) );

        CharCharMap charChars = new CharCharMap();
        charChars.put( '(', ')' );
        assertEquals( ')', charChars.get( '(' ) );
        assertEquals( CharCharMap.NULL_VAL, charChars.get( ')' ) );

        // keys 1, 16 and 31 share the first bucket of the initial capacity 15
        IntObjectMap<String> intObjects = new IntObjectMap<>();
        intObjects.put( 1, "one" );
        intObjects.put( 16, "sixteen" );
        intObjects.put( 31, "thirty-one" );
        // Removing key 1 from the shared bucket must leave 16 and 31 reachable.
        assertEquals( "one", intObjects.remove( 1 ) );
        assertFalse( intObjects.containsKey( 1 ) );
        assertEquals( "sixteen", intObjects.put( 16, "16" ) );
        assertEquals( 2, intObjects.size() );
        assertEquals( "16", intObjects.get( 16 ) );
        assertNull( intObjects.get( 1 ) );
        IntObjectMap<String> read = serialize( intObjects );
        assertEquals( "thirty-one", read.get( 31 ) );
        // Key 15 has no entry, so its slot in the array is null.
        assertArrayEquals( new Object[] { null, "16" }, intObjects.getArray( String.class, 15, 16 ) );
        assertThrows( IllegalArgumentException.class, () -> intObjects.put( 2, null ) );

        StringIntMap stringInts = new StringIntMap( -1 );
        stringInts.put( "b", 2 );
        stringInts.put( "a", 1 );
        // The keys come back as "a", "b" although "b" was stored first.
        assertEquals( Arrays.asList( "a", "b" ), Arrays.asList( stringInts.keyArray() ) );
        assertEquals( 2, stringInts.remove( "b" ) );
        assertEquals( -1, stringInts.get( "b" ) );
        // -1 marks missing keys in this map, so it cannot be stored as a value.
        assertThrows( IllegalArgumentException.class, () -> stringInts.put( "c", -1 ) );
    }
}
