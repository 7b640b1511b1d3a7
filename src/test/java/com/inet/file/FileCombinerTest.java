/*
 * Registers combined-file descriptions with the plugin manager before the test server starts, then
 * reads them back through a combiner for each application. The setup writes source files into a
 * temporary folder with fixed modification times. The tests check the order of the parts, the mime
 * type, the newest modification time, the separation by application and resource name, and the
 * errors for a null URL or a missing file. The static combiner is built only after the server has
 * started, and both tests share it.
 */
package com.inet.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.TestServer;
import com.inet.classloader.I18nMessages;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.plugin.ServerPluginManager;

/**
 * Files that plugins register for an application are combined per resource name.
 */
public class FileCombinerTest {

    @TempDir
    static Path dir;

    /**
     * Created after TestServer.start(), because the registrations are joined into the extensions
     * when the server starts.
     */
    private static FileCombiner app1;

    /**
     * Writes content to a file in dir and sets its modification time to the given milliseconds, so
     * combine() can check that the combined file reports the newest part (50_000 of a.js over
     * 30_000 of b.js). Returns a file URL.
     */
    private static URL file( String name, String content, long modified ) throws IOException {
        Path path = Files.writeString( dir.resolve( name ), content );
        Files.setLastModifiedTime( path, FileTime.fromMillis( modified ) );
        return path.toUri().toURL();
    }

    @BeforeAll
    static void start() throws Exception {
        // registered as a plugin registers its files, joined into the extensions when the server starts
        ServerPluginManager pm = ServerPluginManager.getInstance();
        // Registered first but with the number 20, while a.js below gets 10; combine() expects
        // a.js before b.js, so the parts follow that number in ascending order, not the order of
        // registration.
        pm.register( CombinedFileDescription.class, new CombinedFileDescription( "app1", "app.js", new CombinedFile( "text/javascript", file( "b.js", "var b=2;\n", 30_000 ) ), 20 ) );
        CombinedFile first = new CombinedFile( "text/javascript", file( "a.js", "var a=1;\n", 50_000 ) );
        // The messages of this part are expected after all files as one addI18n call holding the
        // English texts of the bundle.
        first.addMessages( new I18nMessages( "com.inet.lib.i18n.LibMessages", FileCombinerTest.class ) );
        // The supplier returns a new stream on each call, since the data is read more than once;
        // the expected output puts this runtime data before every file.
        first.addRuntimeData( () -> new ByteArrayInputStream( "var rt=0;\n".getBytes() ) );
        pm.register( CombinedFileDescription.class, new CombinedFileDescription( "app1", "app.js", first, 10 ) );
        pm.register( CombinedFileDescription.class, new CombinedFileDescription( "app1", "app.css", new CombinedFile( "text/css", file( "s.css", "p{}", 10_000 ) ), 10 ) );
        // The same resource name under another application, so keptApartByApplicationAndName can
        // show that each application sees only its own part.
        pm.register( CombinedFileDescription.class, new CombinedFileDescription( "app2", "app.js", new CombinedFile( "text/javascript", file( "c.js", "var c=3;\n", 10_000 ) ), 10 ) );
        TestServer.start();
        app1 = new FileCombiner( "app1" );
    }

    @Test
    void combine() throws Exception {
        CombinedFile js = app1.getCombinedFile( "app.js" );
        String data = new String( js.getData( Locale.ENGLISH ), StandardCharsets.UTF_8 );
        // runtime data first, then the files in the order of their priority, then the messages
        assertTrue( data.startsWith( "var rt=0;\nvar a=1;\nvar b=2;\naddI18n({" ), data );
        assertTrue( data.contains( "\"inet.lib.ok\":\"OK\"" ) && data.endsWith( "});\n" ), data );
        assertEquals( "text/javascript", js.getMimeType() );
        // The newest time of the parts, from a.js, even though b.js was registered earlier.
        assertEquals( 50_000, js.getLastModified() );
        // The stream must yield exactly the bytes that getData gives for the same locale.
        assertArrayEquals( js.getData( Locale.ENGLISH ), js.getStream( Locale.ENGLISH ).readAllBytes() );
        // another combiner of the application gives each part once too
        assertEquals( data, new String( new FileCombiner( "app1" ).getCombinedFile( "app.js" ).getData( Locale.ENGLISH ), StandardCharsets.UTF_8 ) );
    }

    @Test
    void keptApartByApplicationAndName() throws Exception {
        // A null locale is accepted; the css part has no messages, so the content comes back
        // unchanged.
        assertEquals( "p{}", new String( app1.getCombinedFile( "app.css" ).getData( null ), StandardCharsets.UTF_8 ) );
        // An unknown resource name, like an unknown application below, gives null rather than an
        // exception.
        assertNull( app1.getCombinedFile( "other.js" ) );
        assertEquals( "var c=3;\n", new String( new FileCombiner( "app2" ).getCombinedFile( "app.js" ).getData(), StandardCharsets.UTF_8 ) );
        assertNull( new FileCombiner( "app3" ).getCombinedFile( "app.js" ) );

        // a missing URL is refused, a file that has gone fails the combination
        CombinedFile css = app1.getCombinedFile( "app.css" );
        // The null URL is refused when it is added, with this exact message.
        NullPointerException npe = assertThrows( NullPointerException.class, () -> css.add( null ) );
        assertEquals( "URL is NULL", npe.getMessage() );
        CombinedFile gone = new CombinedFile( "text/css", dir.resolve( "gone.css" ).toUri().toURL() );
        // The missing file is not noticed when the object is built, only when its data is read.
        assertThrows( FileNotFoundException.class, gone::getData );
        // For a URL that cannot be read, the expected last-modified value is 1 rather than an
        // exception.
        assertEquals( 1, gone.getLastModified() );
    }
}
