package com.inet.process;

import com.inet.annotations.InternalApi;
import com.inet.lib.core.OS;
import com.inet.lib.util.DebugUtils;
import com.inet.lib.util.PreferencesUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class will startup the server and can restart the server.
 */
@InternalApi
public class ProcessStarter
{
    public static final boolean DEBUG = DebugUtils.DEBUG;

    public static final String RESTART_EXITCODE = "restart.exitcode";

    private static final int RESTART_EXITVALUE = 100;

    /**
     * Start the server in a new process if required. This can be skipped in debug.
     *
     * @param mainClass the class to start within the new process
     * @param args the program arguments
     * @param preferencePath the preference path for the memory setting
     * @return true if the server was started in a subprocess
     */
    public static boolean start( Class<?> mainClass, String[] args, final String preferencePath )
    {
        if( DEBUG )
        {
            return false;
        }
        // Only a child started by launchChild has this property (-Drestart.exitcode=100). Without
        // it, this is the parent: it starts the child and returns true, so the caller must not
        // start the server itself.
        if( System.getProperty( RESTART_EXITCODE ) == null )
        {
            launchChild( mainClass, args, preferencePath );
            return true;
        }
        // monitor this process and terminate it when the parent is terminated.
        Thread thread = new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // wait till the standard input is closed by the parent process.
                    while( System.in.read() != -1 )
                    {
                        Thread.sleep( 100 );
                    }
                }
                catch( Throwable e )
                {
                    e.printStackTrace( System.err );
                }
                System.out.println( "Parent process terminated. Stopping myself!" );
                System.exit( 0 );
            }
        }, "Server Starter Monitor" );
        thread.setPriority( Thread.MIN_PRIORITY );
        // As a daemon, the monitor never keeps the child alive on its own.
        thread.setDaemon( true );
        thread.start();
        return false;
    }

    /**
     * Launch the server in a sub process.
     *
     * @param mainClass the class to start
     * @param args the program arguments
     * @param preferencePath the preference path for the memory setting
     */
    private static void launchChild( final Class<?> mainClass, final String[] args, final String preferencePath )
    {
        // A one-element holder lets the launcher thread hand the started process to the shutdown
        // hook.
        final Process[] os = new Process[1];
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    List<String> javaParams = new ArrayList<String>();
                    // choose current process as VM
                    String java = System.getProperty( "java.home" );
                    javaParams.add( java + File.separator + "bin" + File.separator + "java" ); // executable

                    // set options
                    RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
                    for( String option : runtime.getInputArguments() )
                    {
                        switch( option )
                        {
                            // The "exit" and "abort" entries are never passed on to the child.
                            case "exit":
                                continue;
                            case "abort":
                                continue;
                            default:
                                // Dropping the jdwp option stops the child from loading the debug
                                // agent a second time.
                                if( !option.startsWith( "-agentlib:jdwp=" ) ) // don't use debug for child
                                {
                                    javaParams.add( option );
                                }
                        }
                    }
                    // set class path and restart marker
                    javaParams.add( "-Djava.class.path=" + runtime.getClassPath() );
                    javaParams.add( "-Drestart.exitcode=" + RESTART_EXITVALUE );
                    // Preference and SSL options come after the copied JVM options, so an existing
                    // trustStore option suppresses the SSL ones.
                    addPreferenceOptions( javaParams, preferencePath );
                    applySslOptions( javaParams );

                    // set start class
                    javaParams.add( mainClass.getName() );
                    // and parameters
                    javaParams.addAll( Arrays.asList( args ) );

                    ProcessBuilder restartParams = new ProcessBuilder( javaParams );
                    // redirect std and error to the same targets as this process
                    restartParams.redirectOutput( toRedirect( (FilterOutputStream)System.out ) );
                    restartParams.redirectError( toRedirect( (FilterOutputStream)System.err ) );

                    Process process = restartParams.start();
                    os[0] = process;

                    process.waitFor();
                    // Exit code 100 means the child asked for a restart, so a new child is
                    // launched. That relaunch starts another thread and registers another shutdown
                    // hook. Any other code ends this parent with the same code.
                    switch( process.exitValue() )
                    {
                        case ProcessStarter.RESTART_EXITVALUE:
                            // restart itself too
                            launchChild( mainClass, args, preferencePath );
                            break;
                        default:
                            // exit with same exit code
                            System.exit( process.exitValue() );
                    }
                }
                catch( IOException | InterruptedException e )
                {
                    // A failed start or an interruption is only logged; the parent stays alive
                    // without a child.
                    e.printStackTrace( System.err );
                }
            }
        } ).start();
        // add shutdown hook to ensure that the child process is terminated too
        Runtime.getRuntime().addShutdownHook( new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Process process = os[0];
                    // close stdin to terminate server
                    process.getOutputStream().close();
                    // wait up to 30 seconds for the process termination
                    long end = System.currentTimeMillis();
                    // The wait lasts at most 30 seconds and the child is not killed after that.
                    // "end" actually holds the start time, so the printed value is the elapsed
                    // time.
                    process.waitFor( 30, TimeUnit.SECONDS );
                    System.out.println( "Sub process stopped after: " + (System.currentTimeMillis() - end) + " ms" );
                }
                catch( Throwable e )
                {
                    e.printStackTrace( System.err );
                }
            }
        } ) );
    }

    /**
     * preferencePath has the form "Root/node", for example "System/x": a root of "System" (any
     * case) selects the system preferences, anything else the user preferences, and "x" is looked
     * up under /com/inet/report/config/cc. A null path, or one without '/', adds nothing. Every
     * failure is only logged.
     */
    private static void addPreferenceOptions( List<String> javaParams, @Nullable final String preferencePath )
    {
        try
        {
            if( preferencePath == null )
            {
                return;
            }
            String path = preferencePath.trim();
            int index = path.indexOf( '/' );
            if( index < 0 )
            {
                return;
            }
            String root = path.substring( 0, index );
            String node = path.substring( index + 1 );
            Preferences preferences;
            if( root.equalsIgnoreCase( "System" ) )
            {
                preferences = PreferencesUtils.systemRoot();
            }
            else
            {
                preferences = PreferencesUtils.userRoot();
            }
            Preferences reportConf = preferences.node( "/com/inet/report/config/cc" );
            if( reportConf.nodeExists( node ) )
            {
                Preferences pref = reportConf.node( node );
                String memory = pref.get( "vm.maxHeapMemory", null );
                if( memory != null && !memory.isEmpty() )
                {
                    try
                    {
                        // vm.maxHeapMemory is read in megabytes, so "2048" becomes -Xmx2048m. A
                        // non-integer value is skipped.
                        Integer.parseInt( memory ); // validate
                        javaParams.add( "-Xmx" + memory + 'm' );
                    }
                    catch( Throwable e )
                    {
                        e.printStackTrace( System.err );
                    }
                }
                String language = pref.get( "vm.user.language", null );
                if( language != null && !language.isEmpty() )
                {
                    javaParams.add( "-Duser.language=" + language );
                }
                String country = pref.get( "vm.user.country", null );
                if( country != null && !country.isEmpty() )
                {
                    javaParams.add( "-Duser.country=" + country );
                }
            }
        }
        catch( Throwable e )
        {
            e.printStackTrace( System.err );
        }
    }

    /**
     * Switch default keystore on Windows to use the inbuild windows keystore that automatically uses all windows
     * NT certificates.
     *
     * @param options to add the setting or nothing, if a setting exist
     */
    private static void addTrustStoreOptions( @Nonnull List<String> options )
    {
        // An explicitly given trust store always takes precedence, so nothing is added in that
        // case.
        if( options.stream().anyMatch( option -> //
                option.startsWith( "-Djavax.net.ssl.trustStoreType=" ) || //
                        option.startsWith( "-Djavax.net.ssl.trustStore=" ) )
            )
        {
            // trustStore already defined
            return;
        }

        String trustStoreType = null;
        if( OS.isWindows() )
        {
            trustStoreType = "Windows-ROOT";
        }
        else if( OS.isMac() )
        {
            // Only Windows gets a store type; macOS and all other systems keep the JVM default.
            trustStoreType = null;
        }
        try
        {
            if( trustStoreType != null )
            {
                KeyStore keyStore = KeyStore.getInstance( trustStoreType );
                // Loading with a null stream reads the operating system store. The options are
                // added only if that store holds at least one entry. trustStore=NONE is used
                // because this store has no file.
                keyStore.load( null, null );
                if( keyStore.size() > 0 )
                {
                    options.add( "-Djavax.net.ssl.trustStoreType=" + trustStoreType );
                    options.add( "-Djavax.net.ssl.trustStore=NONE" );
                }
            }
        }
        catch( Throwable e )
        {
            e.printStackTrace( System.err );
        }
    }

    /**
     * Find the output file or return {@link ProcessBuilder.Redirect#INHERIT} if no file can be
     * found.
     *
     * @param stream the output stream
     * @return the redirect instance
     */
    @Nonnull
    private static ProcessBuilder.Redirect toRedirect( FilterOutputStream stream )
    {
        String path = findFileOutputPath( stream );
        return path == null ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.appendTo( new File( path ) );
    }

    /**
     * Find the path of the file of an {@link OutputStream}.
     *
     * @param stream the stream
     * @return the path for the file or null, if it is not a file output
     */
    @Nullable
    private static String findFileOutputPath( FilterOutputStream stream )
    {
        try
        {
            // This reads the private fields "out" and "path" by reflection. If the runtime denies
            // access, the exception is logged and null is returned, which makes the redirect fall
            // back to INHERIT.
            Field streamField = FilterOutputStream.class.getDeclaredField( "out" );
            streamField.setAccessible( true );

            OutputStream internalStream;
            while( true )
            {
                // unwrap nested filter streams
                internalStream = (OutputStream)streamField.get( stream );
                if( internalStream instanceof FilterOutputStream )
                {
                    stream = (FilterOutputStream)internalStream;
                    continue;
                }
                break;
            }
            // A FileOutputStream opened on a file descriptor, as stdout usually is, has a null
            // path and also leads to INHERIT.
            if( internalStream instanceof FileOutputStream )
            {
                Field pathField = FileOutputStream.class.getDeclaredField( "path" );
                pathField.setAccessible( true );
                return (String)pathField.get( internalStream );
            }
        }
        catch( Throwable e )
        {
            e.printStackTrace( System.err );
        }
        return null;
    }

    static void applySslOptions( List<String> javaParams )
    {
        addTrustStoreOptions( javaParams );
    }
}
