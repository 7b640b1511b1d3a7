package com.inet.shared.servlet;

import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;

/**
 * Class to check ports when the user defines own ports to use.
 */
public class PortChecker {

    /**
     * Minimum valid port number.
     */
    public static final int MIN_PORT = 1;

    /**
     * Maximum valid port number.
     */
    public static final int MAX_PORT = 65535;

    /**
     * Check, if the given port is available, and no other process listens to this port already.
     * 
     * @param port the port to check
     * @return true, if the port is available
     */
    public boolean isAvailable( int port )
    {
        // Binding succeeds only if nothing else holds the port. Try-with-resources closes the
        // socket before the result is returned, so the probe itself leaves the port unbound.
        try (ServerSocket socket = new ServerSocket( port )) {
            socket.setReuseAddress( true );
            return true;
        } catch( IOException e ) {
            // Any I/O failure while binding counts as unavailable, not only a port already in use.
            return false;
        }
    }

    /**
     * Check, if the given port is same as the port that is specified in the start property "UrlString" of the server.
     * 
     * @param port the port to check
     * @return true, if the port is as same as the port that the server is listening on
     */
    public boolean isSameAsPortThatServerIsListeningOn( int port )
    {
        String urlString = ServerPluginManager.getInstance().getStartProperties().getProperty("UrlString");
        if( urlString == null ) {
            return false;
        }
        try {
            URL url = new URL( urlString );
            // URL.getPort returns -1 when the URL has no explicit port, so a UrlString that relies
            // on the scheme's default port never matches.
            return port == url.getPort();
        } catch( MalformedURLException e ) {
            // A UrlString that is present but cannot be parsed is treated as a configuration error
            // rather than as a mismatch.
            throw new IllegalStateException( "start properties contain invalid value of property UrlString: " + urlString, e );
        }
    }
    
    /**
     * Check, if the given port string represents an integer between {@value PortChecker#MIN_PORT} and {@value PortChecker#MAX_PORT}.
     * 
     * @param portStr the string to check
     * @return true, if the string represents an integer between {@value PortChecker#MIN_PORT} and {@value PortChecker#MAX_PORT}.
     */
    public boolean isValidPort( String portStr ) {
        try {
            // Null, empty or non-numeric text and values beyond int range throw
            // NumberFormatException and yield false. "0" and "65536" parse but fail the range
            // check.
            int port = Integer.parseInt( portStr );
            return port >= MIN_PORT && port <= MAX_PORT;
        } catch( NumberFormatException e ) {
            return false;
            }
    }

}
