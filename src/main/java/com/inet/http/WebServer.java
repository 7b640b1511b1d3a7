package com.inet.http;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.logging.LogManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.RemoteGuiInformation;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.process.ProcessStarter;
import com.inet.shared.servlet.PortChecker;
import com.inet.shared.utils.Version;

import java.util.Properties;

import javax.annotation.Nonnull;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.InetAccessHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * The start of the server and the application's main plugin "webserver". The start runs the server in a child process
 * (see {@link ProcessStarter}), loads the current configuration and initializes the plugins with this plugin as the
 * main plugin. On its init the plugin serves HTTP with an embedded Jetty: the {@link PluginDispatcherServlet} for all
 * paths, the javax.websocket container and the expandable session and request listeners, on the port of
 * {@link ConfigKey#LISTENER_PORT}.
 * <p>
 * Start properties of the plugin manager that are read: "bindAddress" the address to listen on, or a comma separated
 * list of addresses that all listen on the same port (else the system property "bindAddress", else all addresses),
 * "autodetectPort" to take the first free port after the configured port, "clientIP" the only client address that is
 * served. The property "UrlString" is set to the URL the server listens on, with the first address.
 */
@InternalApi
public class WebServer implements ServerPlugin {

    private static final ConfigValue<Integer> PORT = new ConfigValue<>( ConfigKey.LISTENER_PORT );

    private Server server;

    /**
     * Starts the server.
     * @param args the command line arguments, handed on to the child process
     * @throws Exception if the plugins can not be started
     */
    public static void main( String[] args ) throws Exception {
        // Only when start returns false does this process go on to load the configuration and run
        // the plugins.
        if( ProcessStarter.start( WebServer.class, args, System.getProperty( ConfigurationManager.COMMAND_LINE_CONFIG_PROPERTY ) ) ) {
            return; // the child process is the server
        }
        ConfigurationManager.getInstance().getCurrent();
        // This plugin is handed in as the main plugin, so its init starts the web server.
        ServerPluginManager.getInstance().init( ServerPluginDescription.create( new WebServer(), null ) );
    }

    /**
     * Registers the description of the application.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( @Nonnull ServerPluginManager spm ) {
        RemoteGuiInformation gui = new RemoteGuiInformation( "i-net server", null, WebServer.class.getResource( "logo.png" ), null, null );
        spm.register( ApplicationDescription.class, new ApplicationDescription( "inetcore", new Version( "1.0.0" ), gui,
                                                                                Runtime.getRuntime().availableProcessors() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( @Nonnull HelpProviderContainer container ) {
        // the start has no help pages
    }

    /**
     * Starts the web server.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void init( @Nonnull ServerPluginManager spm ) {
        Properties props = spm.getStartProperties();
        try {
            int port = PORT.get();
            // The search starts one above the configured port, so the configured port itself is
            // never taken. The loop runs until a free port is found.
            if( Boolean.parseBoolean( props.getProperty( "autodetectPort" ) ) ) {
                PortChecker checker = new PortChecker();
                do {
                    port++;
                } while( !checker.isAvailable( port ) );
            }
            server = new Server();
            String bindAddress = props.getProperty( "bindAddress", System.getProperty( "bindAddress" ) );
            ServerConnector connector = null; // the connector of the first address, which gives the URL
            // Without any bind address a single connector with a null host is created, which
            // listens on all addresses. Each listed address is trimmed, so "a, b" works.
            for( String host : bindAddress == null ? new String[] { null } : bindAddress.split( "," ) ) {
                ServerConnector hostConnector = new ServerConnector( server );
                hostConnector.setHost( host == null ? null : host.trim() );
                hostConnector.setPort( port );
                server.addConnector( hostConnector );
                if( connector == null ) {
                    connector = hostConnector;
                    connector.open(); // the other addresses listen on its port, also if the port 0 lets the system choose
                    // From here on, port holds the real port, which differs from the configured
                    // one when that was 0.
                    port = connector.getLocalPort();
                }
            }

            ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
            context.setContextPath( "/" );
            context.addEventListener( new ExpandableHttpSessionListener() );
            context.addEventListener( new ExpandableServletRequestListener() );
            ServletHolder dispatcher = new ServletHolder( new PluginDispatcherServlet() );
            dispatcher.setInitOrder( 0 ); // the plugin servlets and their websocket endpoints are ready before the first request
            context.addServlet( dispatcher, "/" );
            // Adds the javax.websocket server container to this context, so plugin endpoints can
            // be deployed into it.
            WebSocketServerContainerInitializer.configure( context, null );
            String clientIP = props.getProperty( "clientIP" );
            // With clientIP set, the access handler sits in front of the context and lets only
            // that address through.
            if( clientIP != null ) {
                InetAccessHandler access = new InetAccessHandler();
                access.include( clientIP );
                access.setHandler( context );
                server.setHandler( access );
            } else {
                server.setHandler( context );
            }
            server.start();
            // An IPv6 literal contains ':' and needs brackets in a URL, for example "::1" becomes
            // "[::1]". A null host means all addresses and is shown as localhost.
            String host = connector.getHost() == null ? "localhost" : connector.getHost().contains( ":" ) ? "[" + connector.getHost() + "]" : connector.getHost();
            props.setProperty( "UrlString", "http://" + host + ":" + connector.getLocalPort() + "/" );
            LogManager.getConfigLogger().info( "Web server listens on " + props.getProperty( "UrlString" ) );
        } catch( Exception e ) {
            // Any failure, including a failed connector open, surfaces as one unchecked exception
            // to the plugin manager.
            throw new IllegalStateException( "The web server could not be started", e );
        }
    }

    /**
     * Stops the web server.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        try {
            if( server != null ) {
                server.stop();
                // Clearing the field keeps a second reset from stopping the same server again.
                server = null;
            }
        } catch( Exception e ) {
            LogManager.getConfigLogger().error( e );
        }
    }

    /**
     * Starts the web server again.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void restart() {
        // init builds a new Server and reads the port and the start properties again.
        init( ServerPluginManager.getInstance() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uninstall( boolean isFullUninstall ) {
        // Uninstalling only stops the server, whether or not the uninstall is full.
        reset();
    }
}
