package com.inet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import com.inet.config.ConfigurationManager;
import com.inet.http.WebServer;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

/**
 * Starts the server in the test's JVM as its start does: the main plugin "webserver" with the core plugin, on a free
 * port of the loopback address, with a temporary configuration and a data folder of its own. Each test class runs in
 * a JVM of its own, so the server is started at most once per class.
 */
public class TestServer {

    private static Path folder;

    /**
     * Starts the server if it does not run yet.
     * @return the data folder of the server
     * @throws Exception if the start fails
     */
    public static Path start() throws Exception {
        return start( new Properties() );
    }

    /**
     * Starts the server if it does not run yet.
     * @param settings configuration values that are set before the start, they override the test defaults
     * @return the data folder of the server
     * @throws Exception if the start fails
     */
    public static synchronized Path start( Properties settings ) throws Exception {
        // Only the first call in a JVM starts the server. Settings passed to later calls are
        // ignored, so a test that needs a setting must pass it before anything else starts the
        // server.
        if( folder == null ) {
            folder = Files.createTempDirectory( "inetcore-test" );
            Properties props = new Properties();
            props.setProperty( "appdata.path", folder.toString() );
            // Port 0 lets the system pick a free port. url() reports the address that was actually
            // used.
            props.setProperty( "listener.port", "0" );
            // Added after the defaults so that the caller's settings override them.
            props.putAll( settings );
            ConfigurationManager.getInstance().setTemporaryProperties( props );
            ServerPluginManager pm = ServerPluginManager.getInstance();
            // The server listens only on the loopback address.
            pm.getStartProperties().setProperty( "bindAddress", "127.0.0.1" );
            pm.init( ServerPluginDescription.create( new WebServer(), null ) );
        }
        return folder;
    }

    /**
     * @return the URL of the running server, ending with a slash
     */
    public static String url() {
        // This is null until start has run.
        return ServerPluginManager.getInstance().getStartProperties().getProperty( "UrlString" );
    }
}
