/*
 * Starts the test server once for the class, with its log file, per-module levels, archive limits
 * and event log folder all placed in a fresh temporary directory. The log output is then checked
 * as written text. Writing is not immediate, so every check polls through await. logText gathers
 * the current log file together with the text of every zip archive, because a line may already
 * have been rotated out. All tests share that file, its archives and the configured level of
 * Mymod, so a test that changes the level sets it back to 2.
 */
package com.inet.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.TestServer;
import com.inet.config.ConfigurationManager;

/**
 * The loggers of the server write to the configured log file at their configured level, the file is archived, the
 * event logs write their CSV lines and java.util.logging records are handed on.
 */
public class LoggingTest {

    private static Path dir;

    private static Path logFile;

    @BeforeAll
    public static void start() throws Exception {
        dir = Files.createTempDirectory( "logging" );
        logFile = dir.resolve( "server.log" );
        Properties props = new Properties();
        props.setProperty( "log.file", logFile.toString() );
        // Level 2 for Mymod lets warnings through and drops info lines, as the first test shows.
        props.setProperty( "log.levels", "{\"Mymod\":2}" );
        // A maximum size of 0 rotates the file by event count instead; at most two archives are
        // kept.
        props.setProperty( "log.maxsize", "0" );
        props.setProperty( "log.maxnumber", "2" );
        props.setProperty( "eventlog.path", dir.resolve( "events" ).toString() );
        TestServer.start( props );
    }

    /**
     * Polls up to 200 times with 25 ms pauses, about 5 seconds, then asserts once more so that a
     * timeout fails with the condition still false.
     */
    static void await( BooleanSupplier condition ) throws InterruptedException {
        for( int i = 0; i < 200 && !condition.getAsBoolean(); i++ ) {
            Thread.sleep( 25 );
        }
        assertTrue( condition.getAsBoolean() );
    }

    /**
     * A missing or unreadable file counts as empty text, so polling can start before the file
     * exists.
     */
    static String read( Path file ) {
        try {
            return Files.exists( file ) ? Files.readString( file, StandardCharsets.UTF_8 ) : "";
        } catch( IOException e ) {
            return "";
        }
    }

    /**
     * The log file with the archives: the file is archived every 100 events because its maximum size is 0.
     */
    static String logText() {
        StringBuilder text = new StringBuilder();
        // The directory stream must be closed, hence try-with-resources.
        try( Stream<Path> files = Files.list( dir ) ) {
            for( Path zipFile : files.filter( p -> p.toString().endsWith( ".zip" ) ).collect( Collectors.toList() ) ) {
                // An archive that cannot be opened yet is skipped; the next poll reads it again.
                try( ZipFile zip = new ZipFile( zipFile.toFile() ) ) {
                    text.append( new String( zip.getInputStream( zip.getEntry( "server.log" ) ).readAllBytes(), StandardCharsets.UTF_8 ) );
                } catch( IOException e ) {
                    // written just now
                }
            }
        } catch( IOException e ) {
            throw new IllegalStateException( e );
        }
        // The order among archives follows Files.list and is not defined, so callers only check
        // with contains.
        return text.append( read( logFile ) ).toString();
    }

    @Test
    public void loggerWritesAtItsConfiguredLevel() throws Exception {
        // With level 2, info is dropped and warn is written.
        Logger log = LogManager.getLogger( "Mymod" );
        log.info( "info-line" );
        log.warn( "warn-line" );
        // Each line carries a "[module,LEVEL," header, and the message follows after "] ".
        await( () -> logText().contains( "[Mymod,WARN," ) && logText().contains( "] warn-line" ) );
        assertFalse( logText().contains( "info-line" ) );

        // a module without configured level logs errors only; a package name is summarized to a module
        Logger other = LogManager.getLogger( "com.inet.http.SomeServlet" );
        // The logger name is summarized: a class under com.inet.http maps to the module Webserver.
        assertEquals( "Webserver", ((StaticLogger)other).getName() );
        other.warn( "other-warn" );
        other.error( new IOException( "other-error" ) );
        await( () -> logText().contains( "[Webserver,ERROR," ) && logText().contains( "java.io.IOException: other-error" ) );
        // Logging an exception at error level also produces a TRACE line, although this module
        // otherwise logs errors only.
        assertTrue( logText().contains( "[Webserver,TRACE," ) );
        assertFalse( logText().contains( "other-warn" ) );

        // a changed configuration reaches the loggers at once
        ConfigurationManager.getInstance().getCurrent().put( "log.levels", "{\"Mymod\":4}" );
        assertEquals( 4, log.getLogLevel() );
        log.debug( "debug-line" );
        await( () -> logText().contains( "[Mymod,DEBUG," ) );
        // Restored because the other tests assume level 2 for Mymod.
        ConfigurationManager.getInstance().getCurrent().put( "log.levels", "{\"Mymod\":2}" );
        assertEquals( 2, log.getLogLevel() );
        assertTrue( log.isWarning() && !log.isInfo() );

        // 5 and -2 are rejected, and the level stays at 2.
        assertThrows( IllegalArgumentException.class, () -> log.setLogLevel( 5 ) );
        assertThrows( IllegalArgumentException.class, () -> log.setLogLevel( -2 ) );
        assertEquals( 2, log.getLogLevel() );
    }

    @Test
    public void logFileIsArchived() throws Exception {
        Logger log = LogManager.getLogger( "Mymod" );
        // Four rounds of 110 error lines, 440 in all, which is enough for more than two rotations
        // at every 100 events; error passes level 2.
        for( int round = 0; round < 4; round++ ) {
            for( int i = 0; i < 110; i++ ) {
                log.error( "archive-line-" + round + "-" + i );
            }
            String last = "archive-line-" + round + "-109";
            // Waiting for each round's last line keeps the rounds, and their rotations, apart.
            await( () -> read( logFile ).contains( last ) );
        }
        List<Path> archives;
        try( Stream<Path> files = Files.list( dir ) ) {
            // Only numbered archives of this log count, not other zip files.
            archives = files.filter( p -> p.getFileName().toString().matches( "server\\.log\\.\\d+\\.zip" ) ).collect( Collectors.toList() );
        }
        // more than two archives were written (the lines of the first round are gone from the log), two are kept
        assertFalse( read( logFile ).contains( "archive-line-0-0\n" ) );
        assertEquals( 2, archives.size(), archives.toString() );
        try( ZipFile zip = new ZipFile( archives.get( 0 ).toFile() ) ) {
            String content = new String( zip.getInputStream( zip.getEntry( "server.log" ) ).readAllBytes(), StandardCharsets.UTF_8 );
            assertTrue( content.contains( "] archive-line-" ), content );
        }
    }

    /**
     * The constant's name becomes the event column of the custom log.
     */
    private enum TestEvent {
        Saved
    }

    @Test
    public void eventLogWritesItsLines() throws Exception {
        Path events = dir.resolve( "events" );
        // An ISO-8601 UTC timestamp with optional fraction of a second, the first CSV column.
        String ts = "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?Z";
        // the start of the server was logged
        assertTrue( read( events.resolve( "system.csv" ) ).matches( "(?s)\uFEFF" + ts + ",,,\"ServerStarted\",\"The server was started.\",\n.*" ),
                    read( events.resolve( "system.csv" ) ) );

        // Each event log writes its own CSV file: system events to system.csv, security events to
        // security.csv.
        SystemEventLog.ServerRestarted.log();
        SecurityEventLog.LoginFailed.log( "bob" );
        await( () -> read( events.resolve( "security.csv" ) ).contains( "LoginFailed" ) );
        await( () -> read( events.resolve( "system.csv" ) ).contains( "ServerRestarted" ) );
        assertTrue( read( events.resolve( "system.csv" ) ).matches( "(?s).*\n" + ts + ",,,\"ServerRestarted\",\"The server was restarted.\",\n.*" ) );
        // The security line has one more empty column after the message.
        assertTrue( read( events.resolve( "security.csv" ) ).matches( "(?s).*" + ts + ",,,\"LoginFailed\",\"The login of 'bob' failed.\",,\n" ) );

        // quotes are doubled, numbers are not quoted, null columns stay empty
        EventLog<TestEvent> custom = EventLog.register( "custom" );
        // The cast picks the overload with a user account; null leaves the user columns empty, and
        // the further values follow as columns.
        custom.log( TestEvent.Saved, (com.inet.usersandgroups.api.user.UserAccount)null, "say \"hi\"", "data", Integer.valueOf( 42 ), null, "x" );
        await( () -> read( events.resolve( "custom.csv" ) ).contains( "Saved" ) );
        // The text column with doubled inner quotes, 42 unquoted, and null as an empty field
        // between two commas.
        assertTrue( read( events.resolve( "custom.csv" ) ).matches( "\uFEFF" + ts + ",,,\"Saved\",\"say \"\"hi\"\"\",\"data\",42,,\"x\"\n" ),
                    read( events.resolve( "custom.csv" ) ) );

        // A name can be registered only once, and a null name is rejected.
        assertThrows( IllegalStateException.class, () -> EventLog.register( "custom" ) );
        assertThrows( NullPointerException.class, () -> EventLog.register( null ) );
    }

    @Test
    public void javaLoggingIsHandedOn() throws Exception {
        // Creating the handler attaches it to the java.util.logging logger of that name, whose
        // level then follows Mymod's level 2 as WARNING.
        new JavaLogHandler( "ptest.jul", LogManager.getLogger( "Mymod" ) );
        java.util.logging.Logger jul = java.util.logging.Logger.getLogger( "ptest.jul" );
        assertEquals( Level.WARNING, jul.getLevel() );
        // info is below WARNING and never reaches the handler; warning arrives as WARN, and the
        // SEVERE record carries a throwable.
        jul.info( "jul-info" );
        jul.warning( "jul-warning" );
        jul.log( Level.SEVERE, "jul-severe", new IllegalStateException( "jul-cause" ) );
        // Waits for the severe record, the last one logged, before checking the others.
        await( () -> logText().contains( "java.lang.IllegalStateException: jul-cause" ) );
        String log = logText();
        assertTrue( log.contains( "[Mymod,WARN," ) && log.contains( "] jul-warning" ), log );
        assertTrue( log.contains( "] jul-severe" ) );
        assertFalse( log.contains( "jul-info" ) );
    }
}
