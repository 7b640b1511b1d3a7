package com.inet.config.recovery;

import com.inet.annotations.InternalApi;
import com.inet.http.WebServer;
import com.inet.plugin.ServerPlugin;

/**
 * The start of the recovery manager: runs the commands of the command line on the configurations of this machine, or
 * starts the server with its web server on the recovery configuration.
 */
@InternalApi
public class RecoveryManager extends RecoveryConfiguration
{
    /**
     * Starts the recovery manager.
     * @param args the command line arguments, see -help
     * @throws Exception any error
     */
    public static void main( String[] args ) throws Exception
    {
        // The command line handling comes from RecoveryConfiguration; this class only supplies the
        // help text and the core plugin.
        new RecoveryManager().mainLoop( args );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void printHelp()
    {
        // Only the -help option is listed here.
        System.out.println( "--------------------------------------------------------------------------" );
        System.out.println( "-help                            | Shows this help                        " );
        System.out.println( "--------------------------------------------------------------------------" );
    }

    /**
     * The web server is the main plugin of the recovery start.
     * @return the web server plugin
     */
    @Override
    protected ServerPlugin getCoreServerPlugin()
    {
        // Each call creates a new WebServer, so the same instance is not returned twice.
        return new WebServer();
    }
}
