/*
 * Runs WebServer.main in a separate JVM, passing the port, two bind addresses, the data folder and
 * the preference roots as system properties, then polls until the server answers HTTP on both
 * addresses. It checks that the started process has one child, that the data folder was created,
 * and that ending the parent also ends the child, which logs why it stopped. The finally block
 * kills both processes forcibly, so a failed assertion leaves none running.
 */
package com.inet.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start command of the README: {@link WebServer#main(String[])} in a java process of its own, which runs the
 * server in a child process.
 */
public class WebServerStartTest {

    @Test
    public void startCommandServesHttpUntilStopped( @TempDir Path dir ) throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket closes at the end of the block so
        // the server can bind that port.
        try( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
            port = socket.getLocalPort();
        }
        // two addresses of this machine: IPv6's loopback where the machine has IPv6, else another IPv4 loopback address
        String second = "127.0.0.2";
        // Binding ::1 succeeds only where the machine has IPv6; otherwise second keeps its IPv4
        // loopback value.
        try( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getByName( "::1" ) ) ) {
            second = "::1";
        } catch( IOException e ) {
            // no IPv6
        }
        Path out = dir.resolve( "out.txt" );
        // Uses the same java binary and classpath as the test. The preference roots point into the
        // temporary folder, so the run leaves the user's real preferences alone. The output and
        // errors go to out.txt, which failure messages then show.
        Process start = new ProcessBuilder( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString(),
                                            "--add-opens", "java.base/java.io=ALL-UNNAMED", "-DbindAddress=127.0.0.1," + second,
                                            "-DCC:listener.port=" + port, "-DCC:appdata.path=" + dir,
                                            "-Djava.util.prefs.userRoot=" + dir.resolve( "user" ), "-Djava.util.prefs.systemRoot=" + dir.resolve( "system" ),
                                            "-cp", System.getProperty( "java.class.path" ), WebServer.class.getName() )
                        .redirectErrorStream( true ).redirectOutput( out.toFile() ).start();
        List<ProcessHandle> children = List.of();
        try {
            HttpResponse<String> resp = null;
            // Up to 600 tries, 100 ms apart (about a minute); an IOException means the server is
            // not listening yet.
            for( int i = 0; i < 600 && resp == null; i++ ) {
                try {
                    resp = HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + "/" ) ).build(),
                                                           BodyHandlers.ofString() );
                } catch( IOException e ) {
                    // Fails at once, showing the process output, if the process has already ended.
                    assertTrue( start.isAlive(), () -> read( out ) );
                    Thread.sleep( 100 );
                }
            }
            // The root path has no content, so a 404 page is expected.
            assertEquals( 404, resp.statusCode() );
            assertEquals( "1.0.0", resp.headers().firstValue( "X-Server-Version" ).get() );
            assertTrue( resp.body().contains( "Access denied or the file does not exist: /" ), resp.body() );
            assertTrue( resp.body().contains( "Powered by inetcore" ), resp.body() );
            // An IPv6 literal must be enclosed in brackets inside a URI.
            resp = HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( "http://" + (second.contains( ":" ) ? "[::1]" : second) + ":" + port + "/" ) ).build(), BodyHandlers.ofString() );
            assertEquals( "1.0.0", resp.headers().firstValue( "X-Server-Version" ).get() ); // the second address on the same port

            // the server is the child process, its data is in the configured folder
            children = start.children().collect( Collectors.toList() );
            assertEquals( 1, children.size() );
            assertTrue( Files.isDirectory( dir.resolve( "webserver_System_Default" ) ) );

            // destroy asks the parent to end normally.
            start.destroy();
            assertTrue( start.waitFor( 60, TimeUnit.SECONDS ) );
            // Waits at most 60 seconds for the child to exit; a TimeoutException fails the test
            // otherwise.
            children.get( 0 ).onExit().get( 60, TimeUnit.SECONDS );
            assertFalse( children.get( 0 ).isAlive() );
            // the child, started with its restart exit code, stops when its parent ends
            assertTrue( read( out ).contains( "Parent process terminated. Stopping myself!" ), () -> read( out ) );
        } finally {
            children.forEach( ProcessHandle::destroyForcibly );
            start.destroyForcibly();
        }
    }

    /**
     * Returns the exception text instead of throwing, so it can serve inside the assertion message
     * suppliers.
     */
    private static String read( Path file ) {
        try {
            return Files.readString( file );
        } catch( IOException e ) {
            return e.toString();
        }
    }
}
