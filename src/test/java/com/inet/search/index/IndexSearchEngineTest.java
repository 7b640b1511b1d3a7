/*
 * Builds an IndexSearchEngine over a small in-memory data cache of people and checks what its
 * queries find. The checks cover free-text and field queries, number, map, ID and phone tags, OR,
 * AND and join expressions, and the errors the engine refuses. Changes made to the `Data` cache
 * reach the engine through the listeners of AbstractSearchDataCache. The tests show that queries
 * see those changes as soon as the next query runs, while SearchResultListeners are awaited with
 * `waitFor`. Further tests cover the persistent index, which is saved, reloaded, and rebuilt when
 * its reindex key changes, as well as the result lines, and the tokenizers checked on their own.
 */
package com.inet.search.index;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.inet.TestServer;
import com.inet.permissions.Permission;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.JoinSearchCondition;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.resultlinefactory.DefaultResultLineFactory;
import com.inet.search.tokenizers.EmailAddressTokenizer;
import com.inet.search.tokenizers.HtmlSearchTokenizer;
import com.inet.search.tokenizers.NoTokenTokenizer;
import com.inet.search.tokenizers.PermissionsTokenizer;
import com.inet.search.tokenizers.PhoneNumberTokenizer;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * The index search engine over a data cache: tags, queries, joins, change events, the persistent index and the result
 * lines; the tokenizers.
 */
public class IndexSearchEngineTest {

    /** A data cache that informs its listeners about each change. */
    static class Data extends AbstractSearchDataCache<String> {
        /**
         * LinkedHashMap keeps the order of insertion, so `iterator` hands ids to the engine in the
         * order they were put.
         */
        final Map<String, Map<String, Object>> entries = new LinkedHashMap<>();

        /**
         * Key-value pairs are passed alternately, so an odd number of arguments fails with an
         * index error. The old value returned by `put` decides between an "added" and a "changed"
         * event.
         */
        void put( String id, Object... keyValues ) {
            Map<String, Object> entry = new LinkedHashMap<>();
            for( int i = 0; i < keyValues.length; i += 2 ) {
                entry.put( (String)keyValues[i], keyValues[i + 1] );
            }
            Map<String, Object> old = entries.put( id, entry );
            // Listeners are informed after the map is updated, so an engine that reads
            // `getCacheEntry` during the event sees the new entry.
            getListeners().forEach( l -> {
                if( old == null ) {
                    l.entryAdded( id, entry );
                } else {
                    l.entryChanged( id, old, entry );
                }
            } );
        }

        void remove( String id ) {
            // For an unknown id, `old` is null and the removal event is still sent.
            Map<String, Object> old = entries.remove( id );
            getListeners().forEach( l -> l.entryRemoved( id, old ) );
        }

        @Override
        public Iterator<String> iterator() {
            return entries.keySet().iterator();
        }

        @Override
        public Map<String, Object> getCacheEntry( String id ) {
            return entries.get( id );
        }
    }

    static long date( int year, int month, int day ) {
        // Midnight UTC in epoch milliseconds. For example, `date(1980, 1, 1)` gives 315532800000.
        return LocalDate.of( year, month, day ).atStartOfDay().toInstant( ZoneOffset.UTC ).toEpochMilli();
    }

    /**
     * p1 and p3 share the surname word and group g1. p2 and p3 share department 2. p3 has neither
     * phone nor roles.
     */
    static Data people() {
        Data data = new Data();
        data.put( "p1", "name", "Anna Meyer", "email", "anna.meyer@example.com", "age", 34, "born", date( 1990, 1, 5 ), "group", "g1", "dept", 1, "phone", "+49 30 1234567", "roles", "adm usr" );
        data.put( "p2", "name", "Bernd Müller", "email", "bernd@firma.de", "age", 51, "born", date( 1973, 6, 1 ), "group", "g2", "dept", 2, "phone", "030 7654321", "roles", "usr" );
        data.put( "p3", "name", "Carla Meyer-Schulz", "email", "carla@example.com", "age", 28, "born", date( 1996, 3, 9 ), "group", "g1", "dept", 2 );
        return data;
    }

    /**
     * The department tag stores the key and lets queries match the display name: "research" finds
     * department 2.
     */
    static final Map<Integer, String> DEPTS = Map.of( 1, "Sales", 2, "Research" );

    /**
     * A role value holds space-separated keys, for example "adm usr". A query matches a key
     * through its display name.
     */
    static final Map<String, String> ROLES = Map.of( "adm", "Administrator", "usr", "User" );

    /**
     * Every tag is added before `setData`. After that, the engine refuses new tags and new data,
     * as the test below shows.
     */
    static IndexSearchEngine<String> engine( Data data ) throws Exception {
        IndexSearchEngine<String> engine = new IndexSearchEngine<>();
        engine.addTag( new SearchTag( "name", 10 ) );
        engine.addTag( new SearchTag( "email", new EmailAddressTokenizer(), 5 ) );
        engine.addTag( new SearchTag( "age", SearchDataType.Integer, 1, "age", false ) );
        engine.addTag( new SearchTag( "born", SearchDataType.Long, 1, "born", false ) );
        engine.addTag( new SearchTag( "group", SearchDataType.ID, new NoTokenTokenizer(), 1, "group", false ) );
        // IntegerMap and StringMap tags take their key-to-name map from `getMapData`, which is
        // overridden here.
        engine.addTag( new SearchTag( "dept", SearchDataType.IntegerMap, 1, "dept", false ) {
            @Override
            public Map<Integer, String> getMapData() {
                return DEPTS;
            }
        } );
        engine.addTag( new SearchTag( "roles", SearchDataType.StringMap, TextSearchTokenizer.DEFAULT, 1, "roles", false ) {
            @Override
            public Map<String, String> getMapData() {
                return ROLES;
            }
        } );
        engine.addTag( new SearchTag( "phone", new PhoneNumberTokenizer(), 2 ) );
        engine.setData( data );
        return engine;
    }

    /**
     * Only the ids are compared, so neither the order nor the score of the results matters.
     */
    static Set<String> ids( SearchResult<String> result ) {
        Set<String> ids = new HashSet<>();
        result.getEntries().forEach( e -> ids.add( e.getId() ) );
        return ids;
    }

    static Set<String> query( IndexSearchEngine<String> engine, String phrase ) {
        // The phrase is parsed the way a typed search would be, including `field:` prefixes,
        // operators and quotes.
        return ids( engine.search( new TextSearchCommandBuilder( engine, phrase ).build() ) );
    }

    @Test
    void searchByTagsAndQueries() throws Exception {
        IndexSearchEngine<String> engine = engine( people() );
        // "Meyer-Schulz" is split at the hyphen, so both p1 and p3 contain the word "meyer".
        assertEquals( Set.of( "p1", "p3" ), query( engine, "meyer" ) );
        assertEquals( Set.of( "p1" ), query( engine, "anna meyer" ) ); // AND of both words
        assertEquals( Set.of( "p2" ), query( engine, "name: bernd" ) );
        assertEquals( Set.of(), query( engine, "name: example" ) ); // only in the email
        assertEquals( Set.of( "p1", "p3" ), query( engine, "email: example" ) );
        // The umlaut is found both as "ue" and as a plain "u".
        assertEquals( Set.of( "p2" ), query( engine, "mueller" ) );
        assertEquals( Set.of( "p2" ), query( engine, "muller" ) );
        // Comparison operators in the phrase compare numbers: p1 is 34 and p2 is 51, both above
        // 30, while p3 is 28.
        assertEquals( Set.of( "p1", "p2" ), query( engine, "age: >30" ) );
        assertEquals( Set.of( "p3" ), query( engine, "age: <=28" ) );
        // "born" holds epoch milliseconds, so the bound is `date(1980, 1, 1)`, 315532800000. p1
        // (1990) and p3 (1996) are later.
        assertEquals( Set.of( "p1", "p3" ), query( engine, "born: >=" + date( 1980, 1, 1 ) ) );
        assertEquals( Set.of( "p2", "p3" ), query( engine, "dept: research" ) );
        // Phone numbers are matched by their digits only: "+49 30 1234567" begins with 4930.
        assertEquals( Set.of( "p1" ), query( engine, "phone: 4930" ) );
        // "admin" begins "Administrator", the name of key "adm", which only p1 has.
        assertEquals( Set.of( "p1" ), query( engine, "roles: admin" ) );
        assertEquals( Set.of( "p1", "p2" ), query( engine, "roles: user" ) );
        // KeyEquals compares with the stored key "usr" itself, not with its display name.
        assertEquals( Set.of( "p1", "p2" ), engine.simpleSearch( new SearchCommand( "roles", SearchTermOperator.KeyEquals, "usr" ) ) );
        // A leading `*` matches the end of a word: "chulz" ends "Schulz".
        assertEquals( Set.of( "p3" ), query( engine, "*chulz" ) );
        assertEquals( Set.of( "p1" ), query( engine, "\"anna\" meyer" ) );
        // The quoted word must be whole, so "ann" does not match "anna".
        assertEquals( Set.of(), query( engine, "\"ann\"" ) ); // a quote must match the whole word

        OrSearchExpression or = new OrSearchExpression();
        or.add( new SearchCondition( "name", SearchTermOperator.StartsWith, "anna" ) );
        or.add( new SearchCondition( "name", SearchTermOperator.StartsWith, "bernd" ) );
        assertEquals( Set.of( "p1", "p2" ), ids( engine.search( new SearchCommand( or ) ) ) );
        assertEquals( Set.of( "p1", "p3" ), engine.simpleSearch( new SearchCommand( "group", SearchTermOperator.KeyEquals, "g1" ) ) );

        // a join: the people whose group's name starts with "admin"
        Data groups = new Data();
        groups.put( "g1", "name", "Admins" );
        groups.put( "g2", "name", "Guests" );
        IndexSearchEngine<String> groupEngine = new IndexSearchEngine<>();
        groupEngine.addTag( new SearchTag( "name", 1 ) );
        groupEngine.setData( groups );
        // The join finds the ids in the group engine whose name starts with "admin" (only g1). It
        // then matches them against the "group" tag of the people.
        JoinSearchCondition join = new JoinSearchCondition( "group", groupEngine, new SearchCommand( "name", SearchTermOperator.StartsWith, "admin" ) );
        assertEquals( Set.of( "p1", "p3" ), ids( engine.search( new SearchCommand( join ) ) ) );
        AndSearchExpression and = new AndSearchExpression();
        and.add( join );
        // A null field searches every tag.
        and.add( new SearchCondition( null, SearchTermOperator.StartsWith, "carla" ) );
        assertEquals( Set.of( "p3" ), ids( engine.search( new SearchCommand( and ) ) ) );

        // mistakes the engine refuses
        assertThrows( IllegalArgumentException.class, () -> engine.search( new SearchCommand( null, SearchTermOperator.StartsWith, " " ) ) );
        assertThrows( IllegalStateException.class, () -> engine.addTag( new SearchTag( "late", 1 ) ) );
        assertThrows( IllegalStateException.class, () -> engine.setData( people() ) );
        // The tags of an engine without data cannot be read.
        assertThrows( IllegalStateException.class, () -> new IndexSearchEngine<String>().getTags() );
        assertEquals( Set.of(), query( engine, "age: abc" ) ); // no number: no match
        assertEquals( Set.of( "p1" ), query( engine, ": anna" ) ); // a leading colon names no field
        assertEquals( Set.of( "p1" ), query( engine, "\"anna" ) ); // an unclosed quote is a plain word
        assertEquals( Set.of(), query( engine, "nosuchfield: anna" ) ); // an unknown field name is a word to find
    }

    @Test
    void followsChangeEvents() throws Exception {
        Data data = people();
        IndexSearchEngine<String> engine = engine( data );
        List<Set<String>> changes = new CopyOnWriteArrayList<>();
        // The listener runs its own command again when the data changes and receives the full new
        // result each time.
        engine.addSearchResultListener( new SearchResultListener<String>( new SearchCommand( "name", SearchTermOperator.StartsWith, "meyer" ) ) {
            @Override
            protected void onChange( SearchResult<String> result ) {
                changes.add( ids( result ) );
            }
        } );
        // The first event arrives before any change and holds the result at the moment of
        // registration.
        waitFor( () -> changes.size() == 1 );
        // p4 is added, p1 is renamed away from "meyer", and p2 is removed. The queries right after
        // already see all three changes.
        data.put( "p4", "name", "Dora Meyer", "age", 40 );
        data.put( "p1", "name", "Anna Schmidt", "age", 35 );
        data.remove( "p2" );
        assertEquals( Set.of( "p3", "p4" ), query( engine, "meyer" ) );
        assertEquals( Set.of( "p1" ), query( engine, "schmidt" ) );
        assertEquals( Set.of( "p1", "p4" ), query( engine, "age: >30" ) );
        assertEquals( Set.of(), query( engine, "bernd" ) );
        // Events are awaited because they arrive asynchronously. Only the final event and the
        // first are checked.
        waitFor( () -> changes.get( changes.size() - 1 ).equals( Set.of( "p3", "p4" ) ) );
        assertEquals( Set.of( "p1", "p3" ), changes.get( 0 ) );
    }

    static void waitFor( java.util.function.BooleanSupplier condition ) throws InterruptedException {
        // Checks the condition every 20 ms and fails the test after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while( !condition.getAsBoolean() ) {
            assertTrue( System.currentTimeMillis() < end, "timed out" );
            Thread.sleep( 20 );
        }
    }

    static IndexSearchEngine<String> persistent( Data data, String key ) throws Exception {
        // The second argument is the reindex key. The test below shows that a different key
        // rebuilds the index from the data cache.
        IndexSearchEngine<String> engine = new IndexSearchEngine<>( "people", key, false, String.class );
        engine.addTag( new SearchTag( "name", 1 ) );
        engine.addTag( new SearchTag( "age", SearchDataType.Integer, 1, "age", false ) );
        engine.setData( data );
        // Queries wait until the engine no longer reports a running reindex.
        waitFor( () -> !engine.isReindexRunning() );
        return engine;
    }

    @Test
    void persistentIndexSavesAndReloads() throws Exception {
        TestServer.start();
        Data data = new Data();
        // i % 7 == 3 holds for 100 of the 700 values (3, 10, … 696). i % 90 == 89 holds for 7
        // values (89, 179, … 629).
        for( int i = 0; i < 700; i++ ) { // more than one node of the index
            data.put( "id" + i, "name", "Person" + i + " Family" + (i % 7), "age", i % 90 );
        }
        IndexSearchEngine<String> engine = persistent( data, "v1" );
        assertEquals( 100, query( engine, "family3" ).size() );
        assertEquals( 7, query( engine, "age: 89" ).size() );
        // an entry with every name: each word is found, also the words that separate the nodes, and none after its removal
        StringBuilder names = new StringBuilder();
        for( int i = 0; i < 700; i++ ) {
            names.append( " Person" ).append( i );
        }
        // A single entry whose name holds all 700 words.
        data.put( "all", "name", names.toString() );
        for( int i = 0; i < 700; i++ ) {
            assertTrue( query( engine, "person" + i ).contains( "all" ), "person" + i );
        }
        data.remove( "all" );
        for( int i = 0; i < 700; i++ ) {
            assertFalse( query( engine, "person" + i ).contains( "all" ), "person" + i );
        }
        // Added after the removal and before the flush, so the reloaded engine must find this
        // entry in the saved files.
        data.put( "extra", "name", "Zoe Extra", "age", 200 );
        // Writes the pending file operations of the index before a second engine opens the same
        // files.
        PersistentSearchIndex.flushPendingFileOps();

        // a new engine on the same folder reads the saved index, its data cache is not read again
        IndexSearchEngine<String> reloaded = persistent( new Data(), "v1" );
        assertEquals( 100, query( reloaded, "family3" ).size() );
        assertEquals( Set.of( "extra" ), query( reloaded, "zoe" ) );
        // Only the extra entry is older than 100; the others are at most 89.
        assertEquals( Set.of( "extra" ), query( reloaded, "age: >100" ) );

        // another reindex key builds the index again from the data cache
        Data small = new Data();
        small.put( "only", "name", "Family3 Single", "age", 1 );
        // With the new key "v2", only the small cache is indexed, so "family3" finds only its one
        // entry.
        IndexSearchEngine<String> rebuilt = persistent( small, "v2" );
        assertEquals( Set.of( "only" ), query( rebuilt, "family3" ) );
    }

    @Test
    void resultLines() throws Exception {
        Data data = people();
        // "note" is not a tag, so p5 is not found by "meyer": the result stays at p1 and p3.
        data.put( "p5", "name", "Eva Long", "email", "eva@example.com", "note", "x".repeat( 150 ) + " the word meyer appears late " + "y".repeat( 150 ) );
        IndexSearchEngine<String> engine = engine( data );
        SearchResult<String> result = engine.search( new TextSearchCommandBuilder( engine, "meyer" ).build() );
        assertEquals( 2, result.getEntries().size() );
        SearchResultEntry<String> entry = result.getEntries().stream().filter( e -> e.getId().equals( "p3" ) ).findFirst().get();
        entry.setResultLinesFactory( new DefaultResultLineFactory() );
        entry.setCacheEntry( data.getCacheEntry( "p3" ) );
        entry.setDisplayName( "Carla Meyer-Schulz <CMS>" );
        // Matches are highlighted inside the parts of the display name that come from the listed
        // fields. The display name is HTML-escaped, so `<CMS>` becomes entities.
        entry.setFieldsInculdeInDisplayName( List.of( "name" ) );
        entry.setFieldKeyForSecondResultLine( "email" );
        assertEquals( "Carla <span style=\"background-color:#fff59d\">Meyer</span>-Schulz &lt;CMS&gt;", entry.getFirstResultLine() );
        // The second line shows the chosen field's name in bold, followed by its value.
        assertEquals( "<b>email</b>: carla@example.com", entry.getSecondResultLine() );

        DefaultResultLineFactory factory = new DefaultResultLineFactory();
        factory.setMaxNumberOfCharactersInResultLine( 40 );
        // The map gives the words to highlight in each field. The note is cut around the match,
        // with an ellipsis entity on both sides, and its visible text stays within 40 characters.
        String line = factory.createSecondResultLine( Map.of( "note", List.of( "meyer" ) ), data.getCacheEntry( "p5" ), "note", null );
        assertTrue( line.startsWith( "&hellip;" ) && line.endsWith( "&hellip;" ), line );
        assertTrue( line.contains( "<span style=\"background-color:#fff59d\">meyer</span>" ), line );
        assertTrue( line.replaceAll( "<[^>]*>|&hellip;", "" ).length() <= 40, line );
        // With no words to highlight, the line is the first 40 characters followed by one U+2026
        // character, not the entity.
        assertEquals( "x".repeat( 40 ) + "\u2026", factory.createSecondResultLine( Map.of(), data.getCacheEntry( "p5" ), "note", null ) );
        // Without a field key there is no second line.
        assertNull( factory.createSecondResultLine( Map.of(), data.getCacheEntry( "p5" ), null, null ) );
        // Zero is not accepted as the line length.
        assertThrows( IllegalArgumentException.class, () -> factory.setMaxNumberOfCharactersInResultLine( 0 ) );
    }

    @Test
    void tokenizers() {
        // The flags select the kind of tokens and can be combined with `|`.
        int s = SearchTokenizer.SEARCH, b = SearchTokenizer.BOOSTING;
        // ß is kept and also written as "ss", and ö appears as "o" and as "oe". The double blank
        // gives no empty token.
        assertEquals( Set.of( "straße", "strasse", "köln", "koln", "koeln" ), TextSearchTokenizer.DEFAULT.tokens( "Straße  Köln", s ).stream()
                      .map( String::toLowerCase ).collect( java.util.stream.Collectors.toSet() ) );
        // The pattern splits the words. With both flags set, the unsplit word "a-b" is kept as
        // well.
        assertEquals( Set.of( "a-b", "a", "b" ), new TextSearchTokenizer( java.util.regex.Pattern.compile( "-" ) ).tokens( "a-b", s | b ) );
        assertThrows( IllegalArgumentException.class, () -> new TextSearchTokenizer( null ) );
        // In SEARCH mode each address is split: the local part and the domain, each again at its
        // dots, all in lower case. Addresses may be separated by ";".
        assertEquals( Set.of( "anna.meyer", "anna", "meyer", "example.com", "example", "com", "bob", "x.org", "x", "org" ),
                      new EmailAddressTokenizer().tokens( "Anna.Meyer@Example.com; bob@x.org", s ) );
        // In BOOSTING mode whole addresses are returned in lower case, and the trailing comma
        // yields no token.
        assertEquals( Set.of( "anna.meyer@example.com", "bob@x.org" ), new EmailAddressTokenizer().tokens( "Anna.Meyer@Example.com, bob@x.org,", b ) );
        // SEARCH keeps only the digits. BOOSTING adds forms such as "+49", "0049" and the national
        // form that starts with 0.
        assertEquals( Set.of( "49301234567" ), new PhoneNumberTokenizer().tokens( "+49 (30) 123-4567", s ) );
        assertTrue( new PhoneNumberTokenizer().tokens( "+49 (30) 123-4567", b ).containsAll( Set.of( "+49301234567", "0049301234567", "0301234567" ) ) );
        // ";" separates numbers: "+49-30" gives "4930" and "030/1" gives "0301".
        assertEquals( Set.of( "4930", "0301" ), new PhoneNumberTokenizer().tokens( "+49-30; 030/1", s ) );
        // Only text in the body is kept. The title, markup, script and the `&amp;` entity produce
        // no tokens.
        assertEquals( Set.of( "Hello", "world" ), new HtmlSearchTokenizer().tokens( "<html><head><title>skip</title></head><body><p>Hello</p> &amp; <b>world</b><script>x()</script></body></html>", s ) );
        // The whole value is one token, trimmed and lower-cased. BOOSTING gives no token at all.
        assertEquals( Set.of( "whole value" ), new NoTokenTokenizer().tokens( "  Whole Value ", s ) );
        assertEquals( Set.of(), new NoTokenTokenizer().tokens( "x", b ) );
        // Permission objects give their names. A plain string is one token, and null gives none.
        assertEquals( Set.of( "a.b", "c" ), new PermissionsTokenizer().tokens( Set.of( new Permission( "a.b" ), new Permission( "c" ) ), s ) );
        assertEquals( Set.of( "single" ), new PermissionsTokenizer().tokens( "single", s ) );
        assertEquals( Set.of(), new PermissionsTokenizer().tokens( null, s ) );
    }
}
