/*
 * Tests for the string, URL encoding, text encryption, stream and file, IP address, locale, time
 * server and dead lock detector helpers. Each test method checks one group of helpers by comparing
 * their results with expected values. Two things are shared across tests. The static initializer
 * redirects host name lookups for the whole JVM before any test runs. JUnit also injects a fresh
 * temporary folder into `dir` for each test, and both the file test and the dead lock test write
 * into it.
 */
package com.inet.lib.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The utility functions: strings, streams and files, encodings, the text encryption, locales, the time server and the
 * dead lock detector.
 */
public class UtilitiesTest {

    static {
        // host names are looked up in an empty hosts file, so the time server is never asked over the network
        try {
            // The file is created empty, and its path becomes the value of `jdk.net.hosts.file`.
            // Setting it in a static initializer makes sure it is in place before any test
            // resolves a host name.
            Path hosts = Files.createTempFile( "hosts", "" );
            System.setProperty( "jdk.net.hosts.file", hosts.toString() );
        } catch( IOException e ) {
            // If the file cannot be created, class initialization fails, so no test can run with
            // real network lookups.
            throw new IllegalStateException( e );
        }
    }

    /**
     * A new folder for every test method. The dead lock test relies on it starting out empty,
     * because it asserts that the folder holds zero files.
     */
    @TempDir
    Path dir;

    @Test
    public void strings() {
        // Each of the five special characters becomes an entity. The apostrophe becomes the
        // numeric form `&#39;` rather than a named one.
        assertEquals( "a &lt;b&gt; &amp; &quot;c&quot; &#39;d&#39;", StringFunctions.encodeHTML( "a <b> & \"c\" 'd'" ) );
        // Besides the five entities written by `encodeHTML`, decoding also accepts other named
        // entities (`&auml;` gives ä) and hexadecimal numeric ones (`&#x20AC;` gives the euro
        // sign).
        assertEquals( "a <b> & \"c\" 'd' \u00e4 \u20ac", StringFunctions.decodeHTML( "a &lt;b&gt; &amp; &quot;c&quot; &#39;d&#39; &auml; &#x20AC;" ) );
        // unknown or broken entities stay as they are
        assertEquals( "&unknown; & &#xZZ; &", StringFunctions.decodeHTML( "&unknown; & &#xZZ; &" ) );
        // `*` matches a run of any length ("2024" here) and `?` matches exactly one character ("d"
        // in "pdf").
        assertTrue( StringFunctions.likeCaseSensitive( "report-2024.pdf", "report-*.p?f" ) );
        // The only difference from the pattern is the capital R, which fails the match because the
        // comparison keeps case.
        assertFalse( StringFunctions.likeCaseSensitive( "Report-2024.pdf", "report-*" ) );
        // Only null and the empty string count as empty. A single blank does not.
        assertTrue( StringFunctions.isEmpty( "" ) && StringFunctions.isEmpty( null ) && !StringFunctions.isEmpty( " " ) );
        // The wrapping RuntimeException's own message would include the cause's class name. The
        // expected value is the bare message of the IOException cause.
        assertEquals( "disk full", StringFunctions.getUserFriendlyErrorMessage( new RuntimeException( new IOException( "disk full" ) ) ) );
        // When the exception has no message, the simple class name is returned instead.
        assertEquals( "NullPointerException", StringFunctions.getUserFriendlyErrorMessage( new NullPointerException() ) );
        Properties props = new Properties();
        props.setProperty( "b", "2" );
        props.setProperty( "a", "1" );
        // "b" is set before "a", yet "a" comes first, so keys are sorted. Each pair sits on its
        // own line, indented by four spaces, under the title and a colon, with no trailing line
        // break.
        assertEquals( "Props:\n    a = 1\n    b = 2", StringFunctions.listProperties( props, "Props" ) );
    }

    @Test
    public void encodings() {
        // In a query parameter, a space becomes `+`, `&` and `=` are percent-escaped, and ä
        // becomes its two UTF-8 bytes C3 A4.
        assertEquals( "a+b%26c%3D%C3%A4", EncodingFunctions.encodeUrlParameter( "a b&c=\u00e4" ) );
        assertEquals( "a b&c=\u00e4", EncodingFunctions.decodeUrlParameter( "a+b%26c%3D%C3%A4" ) );
        // In a path, a space becomes `%20` rather than `+`. `#` and `%` are escaped, slashes stay,
        // and ä and € become their UTF-8 bytes.
        assertEquals( "/my%20dir/a%23b%25/%C3%A4%E2%82%AC.txt", EncodingFunctions.encodeUrlPath( "/my dir/a#b%/\u00e4\u20ac.txt" ) );
        // Backslashes of a Windows path are turned into slashes, and the drive letter with its
        // colon is kept.
        assertEquals( "C:/my%20dir/x", EncodingFunctions.encodeFileUrlPath( "C:\\my dir\\x" ) );
        assertEquals( "/my dir/a#b%/\u00e4\u20ac.txt", EncodingFunctions.decodeUrlPath( "/my%20dir/a%23b%25/%C3%A4%E2%82%AC.txt" ) );
        // A single-letter drive prefix such as "C:" is not taken as a URL scheme, while "http:" is
        // rejected by the next assertion.
        assertEquals( "C:/dir", EncodingFunctions.decodeUrlPath( "C:/dir" ) );
        // a URL with a scheme is no path
        assertThrows( IllegalArgumentException.class, () -> EncodingFunctions.decodeUrlPath( "http://host/dir" ) );
    }

    @Test
    public void encryption() {
        // The umlaut and euro sign check that the round trip keeps characters outside ASCII.
        String text = "secret p\u00e4ssword with some length \u20ac";
        String encrypted = Encryption.encrypt( text );
        // The encrypted form is expected to start with "00" and must not reveal the plain words.
        assertTrue( encrypted.startsWith( "00" ) && !encrypted.contains( "secret" ) );
        assertEquals( text, Encryption.decrypt( encrypted ) );
        // Two encryptions of the same text differ, so encrypted values can only be compared after
        // decrypting them.
        assertNotEquals( encrypted, Encryption.encrypt( text ) );
        assertEquals( "", Encryption.decrypt( Encryption.encrypt( "" ) ) );
        // a text that is not encrypted is returned as it is
        assertEquals( "plain", Encryption.decrypt( "plain" ) );
        // Null decrypts to an empty string, not to null.
        assertEquals( "", Encryption.decrypt( null ) );
    }

    @Test
    public void streamsAndFiles() throws Exception {
        Path src = dir.resolve( "src" );
        Files.createDirectories( src.resolve( "sub" ) );
        Files.writeString( src.resolve( "sub/a.txt" ), "A" );
        Path target = dir.resolve( "target" );
        // The copy is recursive: the file inside the subfolder arrives under the same relative
        // path.
        FileHelper.copyDirectory( src, target );
        assertEquals( "A", Files.readString( target.resolve( "sub/a.txt" ) ) );
        FileHelper.moveFile( target.resolve( "sub/a.txt" ), target.resolve( "b.txt" ) );
        // The source is given as a `file:` URL, so `copyResource` reads through the URL rather
        // than the file system API.
        FileHelper.copyResource( target.resolve( "b.txt" ).toUri().toURL(), target.resolve( "c.txt" ) );
        assertEquals( "A", Files.readString( target.resolve( "c.txt" ) ) );
        FileHelper.deleteDirectoryWithContent( target );
        assertFalse( Files.exists( target ) );
        // Deleting a path that no longer exists is expected to finish without an exception.
        FileHelper.deleteFileIfExists( target );
        // A missing source makes `copyFile` throw rather than return quietly.
        assertThrows( NoSuchFileException.class, () -> FileHelper.copyFile( dir.resolve( "missing" ), dir.resolve( "copy" ) ) );

        File list = dir.resolve( "list.txt" ).toFile();
        // Lines are trimmed and empty ones dropped: " one ", "" and "two" are read back as "one"
        // and "two".
        IOFunctions.saveList( list, new String[] { " one ", "", "two" } );
        assertArrayEquals( new String[] { "one", "two" }, IOFunctions.loadList( list ) );
        // A list file that does not exist gives an empty array instead of an exception.
        assertEquals( 0, IOFunctions.loadList( dir.resolve( "missing.txt" ).toFile() ).length );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The returned count is in bytes, not characters: ä takes two bytes in UTF-8, plus three
        // for "bcd", giving 5.
        assertEquals( 5, IOFunctions.copyData( new ByteArrayInputStream( "\u00e4bcd".getBytes( StandardCharsets.UTF_8 ) ), out ) );
        assertEquals( "\u00e4bcd", IOFunctions.readString( new ByteArrayInputStream( out.toByteArray() ), StandardCharsets.UTF_8 ) );
        // The `%20` escape in the URL is decoded back into a space in the file path.
        assertEquals( new File( "/my dir/a.txt" ), IOFunctions.getFile( new URL( "file:/my%20dir/a.txt" ) ) );
        // Only `file:` URLs can be turned into a File; an `http` URL is refused.
        assertThrows( IllegalArgumentException.class, () -> IOFunctions.getFile( new URL( "http://host/a.txt" ) ) );
        // A string without a scheme is treated as a relative file path and resolved the same way
        // `File.toURI` resolves it.
        assertEquals( new File( "rel/x.txt" ).toURI().toURL(), IOFunctions.getURLFromString( "rel/x.txt" ) );
        // A string with a scheme is taken as a URL, and the space in it is escaped as `%20`.
        assertEquals( "http://host/a%20b", IOFunctions.getURLFromString( "http://host/a b" ).toString() );

        // `::` is expanded into the missing zero groups, and groups are written without leading
        // zeros.
        assertEquals( "fe80:0:0:0:0:0:0:1", IOFunctions.normalizeIPv6( "fe80::1" ) );
        // Parts are compared as numbers: 2 < 10, even though "2" sorts after "10" as text.
        assertEquals( -1, IOFunctions.compareIPAdress( "10.0.0.2", "10.0.0.10" ) );
        // The zone suffix `%lo` is ignored, and the compressed form equals the full form.
        assertEquals( 0, IOFunctions.compareIPAdress( "::1", "0:0:0:0:0:0:0:1%lo" ) );
        // The prefix length `/24` is dropped. The third parts decide: 1 > 0, so the result is 1.
        assertEquals( 1, IOFunctions.compareIPAdress( "192.168.1.1/24", "192.168.0.255" ) );
        // An empty address and a non-numeric part each throw instead of producing a result.
        assertThrows( Exception.class, () -> IOFunctions.compareIPAdress( "", "10.0.0.1" ) );
        assertThrows( Exception.class, () -> IOFunctions.compareIPAdress( "10.0.x.1", "10.0.0.1" ) );
    }

    @Test
    public void locales() {
        assertEquals( Locale.GERMANY, LocaleUtils.valueOf( "de-DE" ) );
        // An underscore separator and a lower-case region are both accepted; "br" becomes region
        // BR.
        assertEquals( new Locale( "pt", "BR" ), LocaleUtils.valueOf( "pt_br" ) );
        // The `_#` script suffix is the form `Locale.toString` writes for locales that carry a
        // script.
        assertEquals( new Locale.Builder().setLanguage( "sr" ).setRegion( "RS" ).setScript( "Latn" ).build(), LocaleUtils.valueOf( "sr_RS_#Latn" ) );
        // Text that cannot be parsed yields the default locale, not an exception.
        assertEquals( Locale.getDefault(), LocaleUtils.valueOf( "not a locale" ) );
        // Null means the string describes a known locale; otherwise the return value is the error
        // text.
        assertNull( LocaleUtils.checkLocaleString( "en-US" ) );
        assertEquals( "The language 'xx' is unknown in locale 'xx-US'", LocaleUtils.checkLocaleString( "xx-US" ) );
        assertEquals( "The country 'QQ' is unknown in locale 'en-QQ'", LocaleUtils.checkLocaleString( "en-QQ" ) );
        // A string that does not have the structure of a locale gets a different message from one
        // with an unknown language or country.
        assertEquals( "The locale '-' is not in ISO-639 form.", LocaleUtils.checkLocaleString( "-" ) );
        assertNull( LocaleUtils.checkLocale( Locale.FRANCE ) );
        // For a Locale object, the message shows the underscore form of `Locale.toString`.
        assertEquals( "The country 'QQ' is unknown in locale 'en_QQ'", LocaleUtils.checkLocale( new Locale( "en", "QQ" ) ) );
        assertFalse( DotNetUtils.isDotNet() );
    }

    @Test
    public void timeServerFallsBackToLocalTime() {
        long before = System.currentTimeMillis();
        long time = TimeServer.currentTimeMillis();
        // Because the host lookup finds nothing, the result must fall between two readings of the
        // local clock.
        assertTrue( time >= before && time <= System.currentTimeMillis(), time + " " + before );

        // a time server that can't be found leaves no socket open
        int open = new File( "/proc/self/fd" ).list().length;
        for( int i = 0; i < 20; i++ ) {
            TimeServer.currentTimeMillis();
        }
        // 20 failed calls that each left a descriptor open would exceed the allowance of 10. The
        // allowance absorbs descriptors opened by other activity.
        assertTrue( new File( "/proc/self/fd" ).list().length < open + 10 );
    }

    @Test
    public void deadLockDetectorDumpsTheThreads() throws Exception {
        // Thread dumps are written into this test's temporary folder.
        DeadLockDetector detector = DeadLockDetector.getDefaultInstance( dir.toString() );
        // The event queue is checked every 300 ms. The 800 ms sleep below therefore spans at least
        // two checks.
        detector.setDetectorInterval( 300 );
        detector.start( 0 );
        try {
            // the event queue answers: no dump
            Thread.sleep( 800 );
            assertEquals( 0, dir.toFile().list().length );

            CountDownLatch release = new CountDownLatch( 1 );
            // Blocks the event dispatch thread for up to ten seconds, or until `release` is
            // counted down, so the detector finds the event queue not answering.
            EventQueue.invokeLater( () -> {
                try {
                    release.await( 10, TimeUnit.SECONDS );
                } catch( InterruptedException e ) {
                    // end
                }
            } );
            File[] dumps = null;
            // Polls every 50 ms for at most 100 rounds, about five seconds, and stops once a dump
            // file appears.
            for( int i = 0; i < 100 && (dumps == null || dumps.length == 0); i++ ) {
                Thread.sleep( 50 );
                dumps = dir.toFile().listFiles( ( d, name ) -> name.startsWith( DeadLockDetector.THREAD_DUMP_PREFIX ) );
            }
            // The event dispatch thread is released before the assertions, so a failing check does
            // not leave it blocked.
            release.countDown();
            assertEquals( 1, dumps.length );
            // Waits a little before reading, because the check below needs the dump's closing line
            // to be present.
            Thread.sleep( 100 );
            String dump = Files.readString( dumps[0].toPath() );
            // The dump must name the event queue thread, the thread that was blocked.
            assertTrue( dump.startsWith( "Begin of thread dump" ) && dump.contains( "Thread: 'AWT-EventQueue" ) && dump.endsWith( "End of thread dump" + System.lineSeparator() ), dump );
        } finally {
            // Stopped in `finally`, so the detector thread does not outlive a failed test.
            detector.stop();
        }
    }
}
