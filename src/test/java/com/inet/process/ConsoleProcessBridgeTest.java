/*
 * Starts the console process bridge as a separate JVM inside a JUnit temporary folder, writes
 * JSON-RPC requests to its stdin and compares its exit code and stdout with the expected answers.
 * The run helper removes the test-classes entries from the child's class path and points its home
 * and preference roots at the temporary folder. One test first packs the compiled processbridge
 * classes with a plugin.properties file into plugins/processbridge.zip. The other starts without
 * that zip and expects exit code 1 with an internal error.
 */
package com.inet.process;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.http.WebServer;
import com.inet.processbridge.ProcessBridgePlugin;

/**
 * The console process bridge from its start, as a child process in a temporary base folder: with the stand-in of the
 * processbridge plugin in its plugins folder it answers JSON-RPC on stdout, without it it reports its error.
 */
public class ConsoleProcessBridgeTest {

    /**
     * A fresh folder for each test; it is the child's working folder and holds its plugins folder,
     * stderr.txt and the preferences.
     */
    @TempDir
    Path dir;

    /**
     * Runs the bridge with the main plugin "webserver" and the plugin "processbridge" until its input ends.
     * @param input the lines for its stdin
     * @return its exit code and its stdout
     */
    private String run( String input ) throws Exception {
        // Drops every class path entry that ends in test-classes; for example, a path of main
        // classes, test classes and a jar keeps only the main classes and the jar.
        String classPath = Arrays.stream( System.getProperty( "java.class.path" ).split( File.pathSeparator ) )
                        .filter( entry -> !entry.endsWith( "test-classes" ) ).collect( Collectors.joining( File.pathSeparator ) );
        // After the main class come the main plugin class name and the plugin id "processbridge";
        // stderr goes to stderr.txt, so only stdout is read back.
        Process bridge = new ProcessBuilder( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString(),
                        "-Duser.home=" + dir, "-Djava.util.prefs.userRoot=" + dir.resolve( "prefs" ),
                        "-Djava.util.prefs.systemRoot=" + dir.resolve( "prefs" ), "-cp", classPath,
                        ConsoleProcessBridge.class.getName(), WebServer.class.getName(), "processbridge" )
                        .directory( dir.toFile() ).redirectError( dir.resolve( "stderr.txt" ).toFile() ).start();
        try {
            // Closing the writer ends the child's stdin, which lets the bridge finish after the
            // last request line.
            try( Writer in = new OutputStreamWriter( bridge.getOutputStream(), UTF_8 ) ) {
                in.write( input );
            }
            // Stdout is read only after the process has exited, so the whole output is available.
            assertTrue( bridge.waitFor( 90, TimeUnit.SECONDS ), "the bridge did not end" );
            return bridge.exitValue() + " " + new String( bridge.getInputStream().readAllBytes(), UTF_8 ).trim();
        } finally {
            // Kills the child even when an assertion fails, so no process outlives the test.
            bridge.destroyForcibly();
        }
    }

    @Test
    public void answersRequest() throws Exception {
        // The location the compiled processbridge classes were loaded from; the files in its
        // com/inet/processbridge folder are copied into the zip.
        Path classes = Paths.get( ProcessBridgePlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
        Path zip = Files.createDirectories( dir.resolve( "plugins" ) ).resolve( "processbridge.zip" );
        try( ZipOutputStream out = new ZipOutputStream( Files.newOutputStream( zip ) );
                        Stream<Path> files = Files.list( classes.resolve( "com/inet/processbridge" ) ) ) {
            out.putNextEntry( new ZipEntry( "plugin.properties" ) );
            // The plugin description is read relative to the working directory of the test run.
            Files.copy( Paths.get( "stubs/processbridge/plugin.properties" ), out );
            for( Path file : (Iterable<Path>)files::iterator ) {
                // Zip entry names need forward slashes, so the platform separator is replaced; for
                // example, com\inet\processbridge\X.class on Windows becomes
                // com/inet/processbridge/X.class.
                out.putNextEntry( new ZipEntry( classes.relativize( file ).toString().replace( File.separatorChar, '/' ) ) );
                Files.copy( file, out );
            }
        }
        // Expects exit code 0, then one answer line per request: the list of loaded plugins, and
        // error -32601, JSON-RPC's method-not-found code, for restartServer.
        assertEquals( "0 {\"jsonrpc\":\"2.0\",\"result\":[\"inetcore\",\"processbridge\"],\"id\":1}\n"
                        + "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32601,\"message\":\"Method not found: restartServer\"},\"id\":2}",
                      run( "{\"jsonrpc\":\"2.0\",\"method\":\"getLoadedPlugins\",\"id\":1}\n"
                           + "{\"jsonrpc\":\"2.0\",\"method\":\"restartServer\",\"params\":{\"delay\":5},\"id\":2}\n" ) );
    }

    @Test
    public void errorWithoutPlugin() throws Exception {
        // Without the zip the bridge exits with 1 and prints an error with -32603, JSON-RPC's
        // internal error code, and a null id, even on empty input.
        assertEquals( "1 {\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32603,\"message\":\"java.lang.IllegalStateException: "
                        + "processbridge.zip plugin not loaded. null\"}, \"id\": null}", run( "" ) );
    }
}
