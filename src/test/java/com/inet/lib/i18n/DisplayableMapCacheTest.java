/*
 * Drives DisplayableMapCache with a growing list of values, one owner object and explicit
 * modification counts, switching the thread locale from English to German. The thread locale is
 * reset to null in finally, so no locale leaks into other tests on the same thread.
 */
package com.inet.lib.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.http.servlet.ClientLocale;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The display names are cached per owner and locale until the owner's modification count changes.
 */
class DisplayableMapCacheTest {

    /** A value whose display name follows the thread's locale. */
    static class Value implements DisplayableKey<String> {

        private final String key;

        Value( String key ) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getDisplayName() {
            // Joins the upper-cased key with the thread locale's language, so key "a" under
            // English gives "A-en". This shows which locale a returned map was built for.
            return key.toUpperCase() + "-" + ClientLocale.getThreadLocale().getLanguage();
        }
    }

    @Test
    void mapIsCachedUntilModified() {
        Object owner = new Object();
        List<Value> values = new ArrayList<>( List.of( new Value( "a" ) ) );
        ClientLocale.setThreadLocale( Locale.ENGLISH );
        try {
            Map<String, String> first = DisplayableMapCache.getMap( values, owner, 1 );
            assertEquals( Map.of( "a", "A-en" ), first );
            values.add( new Value( "b" ) );
            // Adding "b" without raising the count is not seen: the same instance built at count 1
            // is returned, still without "b".
            assertSame( first, DisplayableMapCache.getMap( values, owner, 1 ) );
            Map<String, String> second = DisplayableMapCache.getMap( values, owner, 2 );
            assertEquals( Map.of( "a", "A-en", "b", "B-en" ), second );
            assertThrows( UnsupportedOperationException.class, () -> second.put( "c", "C" ) );

            ClientLocale.setThreadLocale( Locale.GERMAN );
            // Same owner and count but another thread locale gives a map with German names, so the
            // locale is part of the cache key.
            assertEquals( "A-de", DisplayableMapCache.getMap( values, owner, 2 ).get( "a" ) );
        } finally {
            ClientLocale.setThreadLocale( (Locale)null );
        }
    }
}
