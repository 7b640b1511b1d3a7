/*
 * Checks that GUID generation, string parsing and JSON mapping agree with each other. A hundred
 * new ids must survive toString and valueOf and be pairwise distinct, and seeded ids must be
 * reproducible. Short strings are padded to the same id, and invalid characters or null are
 * rejected.
 */
package com.inet.id;

import static org.junit.jupiter.api.Assertions.*;

import com.inet.lib.json.Json;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

public class GUIDTest {

    @Test
    public void generateAndParse() {
        HashSet<GUID> ids = new HashSet<>();
        // The loop count and the set size below must match: a repeated id would collapse in the
        // HashSet and leave fewer than 100 entries.
        for( int i = 0; i < 100; i++ ) {
            GUID id = GUID.generateNew();
            assertTrue( id.toString().length() >= GUID.MINIMUM_LENGTH, id.toString() );
            GUID.checkID( id.toString() );
            assertEquals( id, GUID.valueOf( id.toString() ) );
            ids.add( id );
        }
        assertEquals( 100, ids.size() );
        // The same seed must give equal ids, so generateFor is deterministic, unlike generateNew.
        assertEquals( GUID.generateFor( 7 ), GUID.generateFor( 7 ) );
        assertNotEquals( GUID.generateFor( 7 ), GUID.generateFor( 8 ) );

        // short values are padded, so both forms are the same id
        assertEquals( "abc0000000000000000000000", GUID.valueOf( "abc" ).toString() );
        assertEquals( GUID.valueOf( "abc" ), GUID.valueOf( "abc0000000000000000000000" ) );
        assertEquals( 36, GUID.getAllValidCharacters().size() );

        GUID id = GUID.generateNew();
        assertEquals( id, new Json().fromJson( new Json().toJson( id ), GUID.class ) );

        assertThrows( IllegalArgumentException.class, () -> GUID.valueOf( "ABC" ) );
        assertThrows( IllegalArgumentException.class, () -> GUID.valueOf( "a-b" ) );
        assertThrows( IllegalArgumentException.class, () -> GUID.valueOf( null ) );
    }
}
