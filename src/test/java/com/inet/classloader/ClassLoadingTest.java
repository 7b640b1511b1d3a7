/*
 * Runs class loading against the server started once before all tests. A jar is compiled and
 * archived at run time, then added to the server's updateable class loader, and the loader's
 * listener events are checked. Message bundles are read in given locales and in the thread locale.
 * The JDBC driver registered as ForwardingDriver is compared call by call with a directly created
 * H2 driver. The LoaderUtils helpers are tested on lists of paths and class names, including
 * blank, duplicate-separator, missing and wrong-type entries.
 */
package com.inet.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.TestServer;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.PluginZips;

/**
 * The class loading of the running server: a jar added at run time, message bundles, the forwarding of JDBC drivers
 * and the helpers of {@link LoaderUtils}.
 */
public class ClassLoadingTest {

    @BeforeAll
    public static void start() throws Exception {
        // The loader, the bundles and the registered ForwardingDriver all come from the running
        // server, so it has to be up before any test.
        TestServer.start();
    }

    @Test
    public void jarAddedAtRunTime() throws Exception {
        // The single class rt.Dynamic returns "dynamic" from toString, so an instance made later
        // can only have come from this jar.
        Path classes = PluginZips.compile( Map.of( "rt.Dynamic", "package rt;\npublic class Dynamic { public String toString() { return \"dynamic\"; } }" ) );
        // The jar sits alone in a fresh temporary folder, so its sibling names missing.jar and
        // notes.txt point to nothing.
        Path jar = PluginZips.archive( Files.createTempDirectory( "lib" ).resolve( "dynamic.jar" ), classes, Map.of() );
        // The cast and the instanceof check make sure the test works on the implementation, which
        // offers addUrl, addUrlOrPath and listeners.
        UpdateableClassLoader loader = (UpdateableClassLoader)LoaderUtils.getUpdateableClassLoader();
        assertTrue( loader instanceof UpdateableClassLoaderImpl );
        List<URL> added = new ArrayList<>();
        // Records each URL the loader reports as added, so the test can tell refused entries (no
        // event) from the accepted jar (one event).
        loader.addClassLoaderListener( new ClassLoaderListener() {
            @Override
            public void addedUrl( URL url ) {
                added.add( url );
            }

            @Override
            public void librariesLoaded( UpdateableClassLoader l ) {
            }

            @Override
            public void destroy( UpdateableClassLoader l ) {
            }
        } );
        // Before the jar is added the class is not reachable, so the later successful load proves
        // it comes from the added jar.
        assertThrows( ClassNotFoundException.class, () -> LoaderUtils.classForName( "rt.Dynamic", null ) );

        // a missing jar, an empty path and a file that is no archive are left out
        loader.addUrl( jar.resolveSibling( "missing.jar" ).toUri().toURL() );
        loader.addUrlOrPath( " " );
        loader.addUrl( jar.resolveSibling( "notes.txt" ).toUri().toURL() );
        // None of the three refused entries raised an addedUrl event.
        assertTrue( added.isEmpty() );

        // addUrlOrPath takes a plain file path; the equality with a one-element list shows it
        // raised exactly one event, carrying the jar's file URL.
        loader.addUrlOrPath( jar.toString() );
        assertEquals( List.of( jar.toUri().toURL() ), added );
        assertTrue( List.of( loader.getUrls() ).contains( jar.toUri().toURL() ) );
        Class<?> clazz = LoaderUtils.classForName( "rt.Dynamic", null );
        assertEquals( "dynamic", clazz.getDeclaredConstructor().newInstance().toString() );
        // The resource URL is the jar URL in the jar: scheme with "!/" before the entry path, e.g.
        // "jar:file:/tmp/lib123/dynamic.jar!/rt/Dynamic.class".
        assertEquals( "jar:" + jar.toUri().toURL() + "!/rt/Dynamic.class", LoaderUtils.getResource( "rt/Dynamic.class", null ).toString() );
    }

    @Test
    public void bundleInTwoLocales() {
        // Messages of the logging bundle; the placeholder in eventlog.LoginFailed is filled from
        // the extra argument, as "bob" below shows.
        I18nMessages msg = new I18nMessages( "com.inet.logging.i18n.Logging", this );
        assertEquals( "The login of 'bob' failed.", msg.getMsg( Locale.ENGLISH, "eventlog.LoginFailed", "bob" ) );
        assertEquals( "Die Anmeldung von 'bob' ist fehlgeschlagen.", msg.getMsg( Locale.GERMANY, "eventlog.LoginFailed", "bob" ) );
        // no fallback to the language of the machine: a language without bundle reads the base bundle
        assertEquals( "The server was started.", msg.getMsg( Locale.FRENCH, "eventlog.ServerStarted" ) );
        // Without a locale argument getMsg uses the thread locale; the finally block resets it to
        // null so later code on this thread does not read German.
        ClientLocale.setThreadLocale( Locale.GERMAN );
        try {
            assertEquals( "Der Server wurde gestartet.", msg.getMsg( "eventlog.ServerStarted" ) );
            assertEquals( Locale.GERMAN, msg.getBundle().getLocale() );
        } finally {
            ClientLocale.setThreadLocale( (Locale)null );
        }
        // An unknown key gives the key between dollar signs instead of throwing.
        assertEquals( "$eventlog.Missing$", msg.getMsg( Locale.ENGLISH, "eventlog.Missing" ) );
        // A missing bundle also yields the dollar form, while LoaderUtils.getBundle on the same
        // name throws MissingResourceException.
        assertEquals( "$eventlog.ServerStarted$", new I18nMessages( "com.inet.logging.i18n.Missing", this ).getMsg( Locale.ENGLISH, "eventlog.ServerStarted" ) );
        assertThrows( MissingResourceException.class, () -> LoaderUtils.getBundle( "com.inet.logging.i18n.Missing", Locale.ENGLISH, null ) );
    }

    @Test
    public void driverCallsAreForwarded() throws Exception {
        // get() fails the test if no registered driver is a ForwardingDriver.
        Driver forwarding = Collections.list( DriverManager.getDrivers() ).stream().filter( d -> d instanceof ForwardingDriver ).findFirst().get();
        // A directly created H2 driver is the reference for the values the forwarding driver must
        // return.
        Driver h2 = new org.h2.Driver();
        assertEquals( h2.getMajorVersion(), forwarding.getMajorVersion() );
        assertEquals( h2.getMinorVersion(), forwarding.getMinorVersion() );
        assertTrue( forwarding.acceptsURL( "jdbc:h2:mem:forward" ) );
        assertEquals( h2.getPropertyInfo( "jdbc:h2:mem:forward", new Properties() ).length, forwarding.getPropertyInfo( "jdbc:h2:mem:forward", new Properties() ).length );
        // Connects through the forwarding driver to an in-memory H2 database; getting 42 for
        // SELECT 6*7 shows the query really ran on H2. Try-with-resources closes the result set
        // and the connection.
        try( Connection con = forwarding.connect( "jdbc:h2:mem:forward", new Properties() ); ResultSet rs = con.createStatement().executeQuery( "SELECT 6*7" ) ) {
            assertTrue( rs.next() );
            assertEquals( 42, rs.getInt( 1 ) );
        }
        // a URL of another driver is not taken
        assertFalse( forwarding.acceptsURL( "jdbc:other:db" ) );
        // Following the JDBC Driver contract, connect returns null for a URL the driver does not
        // accept, so DriverManager can try the next driver.
        assertNull( forwarding.connect( "jdbc:other:db", new Properties() ) );
    }

    @Test
    public void loaderUtils() throws Exception {
        Path lib = Files.createTempDirectory( "libs" );
        Files.createDirectories( lib.resolve( "deep" ) );
        Files.writeString( lib.resolve( "deep/a.jar" ), "" );
        Files.writeString( lib.resolve( "b.ZIP" ), "" );
        Files.writeString( lib.resolve( "c.txt" ), "" );
        // The list mixes commas, semicolons, spaces and empty entries and names a missing folder.
        // Only deep/a.jar (found in a subfolder) and b.ZIP (upper-case extension) count, while
        // c.txt is skipped, giving 2. The files are empty, so only their names decide.
        List<URL> jars = LoaderUtils.getLibDirectoryJars( lib + " , ; ," + lib.resolve( "missing" ) );
        assertEquals( 2, jars.size(), jars.toString() );
        assertTrue( jars.contains( lib.resolve( "deep/a.jar" ).toUri().toURL() ) );
        // A null list gives an empty result, not an exception.
        assertTrue( LoaderUtils.getLibDirectoryJars( null ).isEmpty() );

        // only the classes of the wanted type are created
        List<List> lists = LoaderUtils.objectsForNames( "java.util.ArrayList; java.lang.String,com.inet.Missing,,java.util.LinkedList", List.class );
        // Of the five entries split on ';' and ',', String is not a List, com.inet.Missing can't
        // be loaded and one is empty, so only ArrayList and LinkedList are created, in their given
        // order.
        assertEquals( List.of( "ArrayList", "LinkedList" ), lists.stream().map( l -> l.getClass().getSimpleName() ).collect( java.util.stream.Collectors.toList() ) );
        assertTrue( LoaderUtils.objectsForNames( null, List.class ).isEmpty() );
        // getResources finds the logging properties file that the bundle test reads.
        assertNotNull( LoaderUtils.getResources( "com/inet/logging/i18n/Logging.properties", this ).nextElement() );
        // An unknown class name throws ClassNotFoundException.
        assertThrows( ClassNotFoundException.class, () -> LoaderUtils.classForName( "com.inet.Missing", this ) );
    }
}
