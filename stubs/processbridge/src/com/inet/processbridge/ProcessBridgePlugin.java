package com.inet.processbridge;

import com.inet.lib.json.Json;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Stand-in for the plugin "processbridge" (processbridge.zip), which is not part of this code base. It reads JSON-RPC
 * 2.0 requests, one per line, from the {@link InputStream} that {@link com.inet.process.ConsoleProcessBridge} registers
 * and writes the answers, one per line, to the registered {@link OutputStream}. The one method is "getLoadedPlugins":
 * the ids of the plugins that the running server loaded; another method is answered with the JSON-RPC error "Method not
 * found". The thread that answers ends with the input.
 */
public class ProcessBridgePlugin implements ServerPlugin
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( @Nonnull ServerPluginManager spm )
    {
        // the stand-in registers nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( @Nonnull HelpProviderContainer container )
    {
        // the stand-in has no help
    }

    /**
     * Starts answering the requests of the input stream.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void init( @Nonnull ServerPluginManager spm )
    {
        InputStream in = spm.getSingleInstance( InputStream.class );
        PrintStream out = new PrintStream( spm.getSingleInstance( OutputStream.class ), true, StandardCharsets.UTF_8 );
        new Thread( () -> {
            try( BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) ) )
            {
                for( String line; (line = reader.readLine()) != null; )
                {
                    if( !line.isBlank() )
                    {
                        out.println( answer( spm, line ) );
                    }
                }
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }, "processbridge" ).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // the bridge keeps answering
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // the bridge keeps answering
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uninstall( boolean isFullUninstall )
    {
        // nothing is installed
    }

    /**
     * Answers one request.
     * @param spm the plugin manager of the running server
     * @param request the JSON-RPC request
     * @return the JSON-RPC response
     */
    private static String answer( ServerPluginManager spm, String request )
    {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put( "jsonrpc", "2.0" );
        Map<?, ?> call;
        try
        {
            call = new Json().fromJson( request, Map.class );
        }
        catch( RuntimeException e )
        {
            response.put( "error", error( -32700, "Parse error" ) );
            response.put( "id", null );
            return new Json().toJson( response );
        }
        if( "getLoadedPlugins".equals( call.get( "method" ) ) )
        {
            response.put( "result", spm.getLoadedPlugins() );
        }
        else
        {
            response.put( "error", error( -32601, "Method not found: " + call.get( "method" ) ) );
        }
        response.put( "id", call.get( "id" ) );
        return new Json().toJson( response );
    }

    private static Map<String, Object> error( int code, String message )
    {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put( "code", code );
        error.put( "message", message );
        return error;
    }
}
