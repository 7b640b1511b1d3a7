/*
 * Drives RecoveryManager.main through its command line and captures what it prints. Before
 * anything loads the preferences or the manager, the system properties point the preferences, the
 * home and the working folder to a temporary folder. The tests run in a fixed order. The first two
 * export, import, list and force-import configurations in the user scope and read listener.port
 * back through the configuration manager. The last one starts the recovery server on a free port
 * and checks recovery mode, the recovery configuration name, the persistence folder name and an
 * HTTP answer.
 */
package com.inet.config.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.persistence.RecoveryEnabledPersistence;
import com.inet.plugin.ServerPluginManager;

/**
 * The recovery manager from its start: the commands on the configurations of the preferences store and the recovery
 * start of the server. The preferences, the home and the base folder (with its plugins folder) are temporary.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
public class RecoveryManagerTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void folders() throws Exception {
        // These have to be set before the preferences store or the configuration manager is first
        // used, or their data would land in the real folders.
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "prefs/user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", dir.resolve( "prefs/system" ).toString() );
        System.setProperty( "user.home", dir.toString() );
        System.setProperty( "user.dir", dir.toString() );
        Files.createDirectories( dir.resolve( "plugins" ) );
    }

    /**
     * Runs the recovery manager.
     * @param args the command line
     * @return what it printed to stdout and stderr
     */
    private static String run( String... args ) throws Exception {
        // Both streams go into one buffer, so stdout and stderr text keep their order. The
        // originals are restored in finally even when main throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut( new PrintStream( buffer, true ) );
        System.setErr( System.out );
        try {
            RecoveryManager.main( args );
        } finally {
            System.setOut( out );
            System.setErr( err );
        }
        return buffer.toString();
    }

    private static String value( String name ) {
        Configuration config = ConfigurationManager.getInstance().get( Configuration.SCOPE_USER, name );
        // null when no configuration of that name exists, which the missing-file case checks.
        return config == null ? null : config.get( "listener.port" );
    }

    @Test
    @Order( 1 )
    public void exportImportList() throws Exception {
        // Created directly through the manager; the export below addresses it in the scope/name
        // form "User/source".
        ConfigurationManager.getInstance().create( Configuration.SCOPE_USER, "source" ).put( "listener.port", "9123" );
        Path file = dir.resolve( "source.properties" );
        run( "-exportConfig", "User/source", file.toString() );
        assertTrue( Files.readString( file ).contains( "listener.port=9123" ) );

        assertTrue( run( "-importConfig", "User/copy", file.toString() ).contains( "successfully imported" ) );
        assertEquals( "9123", value( "copy" ) );
        String list = run( "-listconfigurations" );
        // With (?s) the dot also matches line breaks; the "\n" before and the \R after require a
        // line that is exactly "copy" below the "User Scope" heading.
        assertTrue( list.substring( list.indexOf( "User Scope" ) ).matches( "(?s).*\\ncopy\\R.*" ), list );
        assertTrue( list.contains( "\nsource" ), list );

        // a name without its scope, a scope that does not exist
        Path other = dir.resolve( "other.properties" );
        // A name without a scope is refused with a hint on the format, and no file is written, as
        // the check below confirms.
        assertTrue( run( "-exportConfig", "source", other.toString() ).contains( "format scope/name" ) );
        assertTrue( run( "-importConfig", "Nowhere/x", file.toString() ).contains( "Only the import to scope" ) );
        assertFalse( Files.exists( other ) );
    }

    @Test
    @Order( 2 )
    public void importOfExistingNameRefusedAndForced() throws Exception {
        // Two files with different ports show which import won: the plain import keeps 9001, and
        // the forced one replaces it with 9002.
        Path first = Files.writeString( dir.resolve( "first.properties" ), "listener.port=9001\n" );
        Path second = Files.writeString( dir.resolve( "second.properties" ), "listener.port=9002\n" );
        run( "-importConfig", "User/twice", first.toString() );
        assertTrue( run( "-importConfig", "User/twice", second.toString() ).contains( "already exists" ) );
        assertEquals( "9001", value( "twice" ) );
        assertTrue( run( "-forceImportConfig", "User/twice", second.toString() ).contains( "Deleting old configuration" ) );
        assertEquals( "9002", value( "twice" ) );

        // a file that does not exist
        assertTrue( run( "-importConfig", "User/none", dir.resolve( "missing.properties" ).toString() ).contains( "does not exist" ) );
        // The failed import created no configuration.
        assertNull( value( "none" ) );
    }

    @Test
    @Order( 3 )
    public void recoveryStart() throws Exception {
        // An unknown argument only prints an error; the plugin manager staying in PRE_INIT shows
        // that no server was started.
        assertTrue( run( "-nonsense" ).contains( "Invalid argument: -nonsense" ) );
        assertEquals( ServerPluginManager.ServerPluginManagerState.PRE_INIT, ServerPluginManager.getInstance().getState() );

        int port;
        // Binding to port 0 gets a free port from the system; the socket is closed so the recovery
        // server can bind that port.
        try( ServerSocket socket = new ServerSocket( 0 ) ) {
            port = socket.getLocalPort();
        }
        String out = run( "-client.ip", "127.0.0.1", "-port", Integer.toString( port ) );
        assertTrue( out.contains( "Connect to the Recovery Manager using:" ), out );
        assertTrue( ConfigurationManager.isRecoveryMode() );
        // The persistence folder is named "webserver_" plus the recovery configuration with '/'
        // turned into '_', e.g. "User/Default" gives "webserver_User_Default".
        String recovery = ConfigurationManager.getRecoveryConfiguration();
        assertTrue( recovery.endsWith( "/Default" ), recovery );
        assertEquals( "webserver_" + recovery.replace( '/', '_' ), RecoveryEnabledPersistence.getInstance().getPersistenceFolder().getFileName().toString() );

        // getResponseCode sends the request, so this checks that the recovery server started by
        // main is already listening.
        HttpURLConnection http = (HttpURLConnection)new URL( "http://127.0.0.1:" + port + "/" ).openConnection();
        // the recovery server answers; no plugin of the recovery start serves the root, so it is not found
        assertEquals( 404, http.getResponseCode() );
    }
}
