/*
 * Tests persistence against a server that TestServer starts once for the whole class. It covers
 * typed values stored in the server's persistence folder, the recovery persistence built from a
 * recovery configuration, the order in which MaintenanceMode calls its listeners, and how
 * DirectoryTreeManager spreads files over numbered folders. The tests share one data folder and
 * the static singletons of Persistence, RecoveryEnabledPersistence and DirectoryTreeManager. Every
 * reset of a persistence is wrapped in MaintenanceMode.start and finish, because a reset outside
 * maintenance mode throws IllegalStateException.
 */
package com.inet.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.TestServer;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

/**
 * The persistence of the running server: values in its folder, the recovery persistence, the maintenance mode and the
 * directory tree.
 */
public class PersistenceTest {

    /**
     * Data folder returned by TestServer.start; the main persistence folder must lie below it.
     */
    private static Path data;

    @BeforeAll
    public static void start() throws Exception {
        data = TestServer.start();
    }

    @Test
    public void storesAndReadsBack() throws Exception {
        Persistence persistence = Persistence.getInstance();
        assertTrue( persistence.getPersistenceFolder().startsWith( data ) );
        // The umlauts check that non-ASCII text survives the round trip through the string file.
        persistence.saveString( "group/1", "name", "value \u00e4\u00f6\u00fc" );
        persistence.saveLong( "group/1", "count", 42L );
        persistence.saveBinary( "group/1", "bytes", new byte[] { 1, 2, 3 } );
        // The stream form of saveBinary stores its bytes like the array form, so getBinary reads
        // both back.
        persistence.saveBinary( "group/1", "stream", new ByteArrayInputStream( new byte[] { 4, 5 } ) );
        persistence.saveCacheString( "cached", "name", "cache value" );
        // The expected layout is that user group "group/1" becomes folder "AllUsers/group1" and a
        // string value becomes "<key>.string", while a cache group gets a ".lastAccess" file.
        assertTrue( Files.isRegularFile( persistence.getPersistenceFolder().resolve( "AllUsers/group1/name.string" ) ) );
        assertTrue( Files.isRegularFile( persistence.getPersistenceFolder().resolve( "Cache/cached/.lastAccess" ) ) );

        assertEquals( "value \u00e4\u00f6\u00fc", persistence.getString( "group/1", "name" ) );
        assertEquals( Long.valueOf( 42 ), persistence.getLong( "group/1", "count" ) );
        assertArrayEquals( new byte[] { 1, 2, 3 }, persistence.getBinary( "group/1", "bytes" ) );
        assertArrayEquals( new byte[] { 4, 5 }, persistence.getBinary( "group/1", "stream" ) );
        assertEquals( "cache value", persistence.getCacheString( "cached", "name", true ) );
        // A missing key and a missing group both give null rather than an exception.
        assertNull( persistence.getString( "group/1", "missing" ) );
        assertNull( persistence.getString( "missing group", "name" ) );

        // deleting the last value of a group removes the group folder, null deletes too
        persistence.deleteCacheString( "cached", "name" );
        // "name" was the only value in the cache group, so its folder is gone.
        assertFalse( Files.exists( persistence.getPersistenceFolder().resolve( "Cache/cached" ) ) );
        // Saving null removes only this value; "count" stays in the same group, as the next check
        // shows.
        persistence.saveString( "group/1", "name", null );
        assertNull( persistence.getString( "group/1", "name" ) );
        assertEquals( Long.valueOf( 42 ), persistence.getLong( "group/1", "count" ) );

        // "/" is written as "#" followed by its character code 47, and deNormalizeName turns
        // "a#47b" back into "a/b".
        assertEquals( "a#47b", Persistence.normalizeName( "a/b", false ) );
        assertEquals( "a/b", Persistence.deNormalizeName( "a#47b" ) );
        // No maintenance mode is active here, so the reset is refused.
        assertThrows( IllegalStateException.class, () -> Persistence.reset() );
    }

    @Test
    public void recoveryPersistenceUsesTheRecoveryConfiguration() throws Exception {
        Path base = Files.createTempDirectory( "recovery-data" );
        // The nanoTime suffix gives a configuration name that no earlier run has left behind.
        String name = "recovery " + System.nanoTime();
        Configuration recovery = ConfigurationManager.getInstance().create( Configuration.SCOPE_USER, name );
        recovery.put( "appdata.path", base.toString() );
        // The name carries the "User/" scope prefix; without it getInstance fails, as checked
        // further down.
        ConfigurationManager.setRecoveryConfiguration( "User/" + name );
        try {
            // The reset is refused outside maintenance mode, just like the reset of the main
            // persistence.
            assertThrows( IllegalStateException.class, () -> RecoveryEnabledPersistence.reset() );
            MaintenanceMode.start();
            RecoveryEnabledPersistence.reset();
            MaintenanceMode.finish();
            Persistence first = RecoveryEnabledPersistence.getInstance();
            // The recovery folder is the configuration's appdata.path plus "webserver_User_" and
            // the normalized configuration name.
            assertEquals( base.resolve( "webserver_User_" + Persistence.normalizeName( name, false ) ), first.getPersistenceFolder() );
            // While a recovery configuration is set, the recovery persistence is its own instance,
            // apart from the main one.
            assertNotSame( Persistence.getInstance(), first );
            first.saveString( "settings", "key", "kept" );

            // a new instance reads what the first one stored
            MaintenanceMode.start();
            RecoveryEnabledPersistence.reset();
            MaintenanceMode.finish();
            Persistence second = RecoveryEnabledPersistence.getInstance();
            assertNotSame( first, second );
            assertEquals( "kept", second.getString( "settings", "key" ) );

            // the name of the recovery configuration must have a scope
            ConfigurationManager.setRecoveryConfiguration( name );
            MaintenanceMode.start();
            RecoveryEnabledPersistence.reset();
            MaintenanceMode.finish();
            // The unscoped name is not rejected when it is set; the failure appears only when the
            // instance is built after the reset.
            assertThrows( IllegalArgumentException.class, () -> RecoveryEnabledPersistence.getInstance() );
        } finally {
            // Clearing the configuration and resetting makes later tests see the main persistence
            // again; the finally block runs even when an assertion failed.
            ConfigurationManager.setRecoveryConfiguration( null );
            MaintenanceMode.start();
            RecoveryEnabledPersistence.reset();
            MaintenanceMode.finish();
            ConfigurationManager.getInstance().delete( Configuration.SCOPE_USER, name );
        }
        // With no recovery configuration, the recovery persistence is the main persistence itself.
        assertSame( Persistence.getInstance(), RecoveryEnabledPersistence.getInstance() );
    }

    @Test
    public void maintenanceModeReachesItsListeners() {
        List<String> calls = new ArrayList<>();
        // The listeners are added against their order, so the expected list proves they are sorted
        // by order() and not by when they were added.
        MaintenanceMode.addListener( listener( "late", 5, calls ) );
        MaintenanceMode.addListener( listener( "early", -1, calls ) );
        MaintenanceMode.start();
        assertEquals( MaintenanceMode.IN_PROGRESS, MaintenanceMode.getState() );
        MaintenanceMode.finish();
        assertEquals( MaintenanceMode.NONE, MaintenanceMode.getState() );
        // Each phase reaches all listeners before the next phase starts. prepare sees PREPARE,
        // shutdown sees SHUTDOWN, and finish sees NONE, because the state is already back when
        // finish runs.
        assertEquals( List.of( "early prepare PREPARE", "late prepare PREPARE", "early shutdown SHUTDOWN", "late shutdown SHUTDOWN",
                               "early finish NONE", "late finish NONE" ), calls );
    }

    /**
     * Builds a listener that records its name, the phase and the state MaintenanceMode reports
     * during the call.
     */
    private static MaintenanceModeListener listener( String name, int order, List<String> calls ) {
        return new MaintenanceModeListener() {
            @Override
            public void prepare() {
                calls.add( name + " prepare " + MaintenanceMode.getState() );
            }

            @Override
            public void shutdown() {
                calls.add( name + " shutdown " + MaintenanceMode.getState() );
            }

            @Override
            public void finish() {
                calls.add( name + " finish " + MaintenanceMode.getState() );
            }

            @Override
            public int order() {
                return order;
            }
        };
    }

    @Test
    public void directoryTreeSpreadsFiles() throws Exception {
        // Both limits are static and are set before the manager is created.
        DirectoryTreeManager.setNodeLimit( 2 );
        DirectoryTreeManager.setFileLimit( 2 );
        DirectoryTreeManager manager = DirectoryTreeManager.getManager( "tree" );
        assertSame( manager, DirectoryTreeManager.getManager( "tree" ) );
        Path root = manager.getRootDirectory();
        assertEquals( Persistence.getInstance().getPersistenceFolder().resolve( "tree" ), root );
        List<String> places = new ArrayList<>();
        // Each created file counts toward the file limit of 2. Seven files therefore fill 0/0, 0/1
        // and 1/0 with two each and leave one in 1/1.
        for( int i = 0; i < 7; i++ ) {
            File dir = manager.getDirectoryWhichIsNotFull();
            Files.createFile( dir.toPath().resolve( "file" + i ) );
            places.add( root.relativize( dir.toPath() ).toString() );
        }
        assertEquals( List.of( "0/0", "0/0", "0/1", "0/1", "1/0", "1/0", "1/1" ), places );

        // a new manager finds the last node that is not full
        DirectoryTreeManager.setNullAsInstance( "tree" );
        DirectoryTreeManager again = DirectoryTreeManager.getManager( "tree" );
        assertNotSame( manager, again );
        // 1/1 holds only file6, so it is the node that still has room.
        assertEquals( root.resolve( "1/1" ).toFile(), again.getDirectoryWhichIsNotFull() );

        assertTrue( DirectoryTreeManager.isBranchOrNodeDirectory( root.resolve( "1" ).toFile() ) );
        assertFalse( DirectoryTreeManager.isBranchOrNodeDirectory( root.resolve( "1/1/file6" ).toFile() ) );
        Files.createDirectory( root.resolve( "01" ) );
        // "01" has a leading zero, so it is not taken as a branch even though its number is 1.
        assertFalse( DirectoryTreeManager.isBranchOrNodeDirectory( root.resolve( "01" ).toFile() ) );
        // A node limit of 0 and a negative file limit are both rejected.
        assertThrows( IllegalArgumentException.class, () -> DirectoryTreeManager.setNodeLimit( 0 ) );
        assertThrows( IllegalArgumentException.class, () -> DirectoryTreeManager.setFileLimit( -1 ) );
    }
}
