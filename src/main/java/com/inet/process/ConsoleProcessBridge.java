package com.inet.process;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.logging.CoreLoggers;
import com.inet.plugin.PluginFilter;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A class used to init the server plugins to use "processbridge.zip" plugin.
 */
@InternalApi
public class ConsoleProcessBridge
{

    /**
     * Starts the server but without webserver and processbridge communication instead of webserver.
     *
     * @param args command line arguments
     * @throws Exception if starting of the plugin manager fails
     */
    public static void main( String[] args ) throws Exception
    {
        // The original stdout is kept here before the redirect below. It becomes the bridge
        // channel: it is registered for plugins and used for the error reply.
        PrintStream out = System.out;
        try
        {
            // From here on, anything printed to System.out goes to stderr, so only protocol output
            // reaches the caller's stdout.
            System.setOut( System.err ); // keep the original stdout for the bridge protocol
            // args[0] is the main plugin class and args[1] a comma-separated list of plugin ids.
            // If either is missing, the exception ends up in the JSON-RPC error reply.
            ServerPlugin main = (ServerPlugin)Class.forName( args[0] ).newInstance();
            CoreLoggers.addLoggers( "processbridge" );

            ServerPluginDescription mainPlugin = ServerPluginDescription.create( main, LoaderUtils.getUpdateableClassLoader() );
            ConfigurationManager configManager = ConfigurationManager.getInstance();
            Properties props = configManager.getCurrent().getProperties();
            // ensure that required plugins are started, use server.properties values if available
            Map<String, Boolean> plugins;
            try
            {
                String pluginList = props.getProperty( ConfigKey.PLUGINS_ACTIVATED.getKey(), ConfigKey.PLUGINS_ACTIVATED.getDefault() );
                plugins = new Json().fromJson( pluginList, Map.class );
            }
            catch( RuntimeException ex )
            {
                // If the stored value is not a JSON map, start empty so that only the ids from
                // args[1] are activated.
                plugins = new HashMap<>();
            }
            for( String id : args[1].split( "," ) )
            {
                // Ids from the command line are forced to true, overriding a stored false.
                plugins.put( id, Boolean.TRUE );
            }
            props.setProperty( ConfigKey.PLUGINS_ACTIVATED.getKey(), new Json().toJson( plugins ) );
            configManager.setTemporaryProperties( props );

            ServerPluginManager pm = ServerPluginManager.getInstance();
            // register default IO objects as additional streams to allow use by plugins
            pm.register( OutputStream.class, out );
            pm.register( InputStream.class, System.in );

            pm.setPluginFilter( new PluginFilter()
            {
                @Override
                public boolean accept( ServerPluginDescription plugin )
                {
                    switch( plugin.getId() )
                    {
                        // These plugins are never loaded in bridge mode.
                        case "webserver":
                        case "remotegui":
                        case "help":
                            return false;
                        default:
                            break;
                    }
                    return true;
                }
            } );
            pm.init( mainPlugin );

            configManager.setCurrent( null ); // close properties

            if( !pm.isPluginLoaded( "processbridge" ) )
            {
                throw new IllegalStateException( "processbridge.zip plugin not loaded. " + pm.getPluginLoadError( "processbridge" ) );
            }
        }
        catch( Throwable e )
        {
            // The message is JSON-encoded so quotes or line breaks in it cannot break the reply.
            // -32603 is the JSON-RPC internal error code, and the id is null because no request is
            // being answered. The exception is still rethrown afterwards.
            String message = new Json().toJson( e.toString() );
            // provide error to caller and report generic error
            out.println( "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32603,\"message\":" + message + "}, \"id\": null}" );
            throw e;
        }
    }

}
