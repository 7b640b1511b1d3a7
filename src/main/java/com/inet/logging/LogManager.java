package com.inet.logging;

import com.inet.annotations.InternalApi;
import com.inet.plugin.ServerPluginManager;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Core class for thread safe logging.
 *
 */
@InternalApi
public class LogManager extends StaticInit
{
    /**
     * contains all created Logger
     */
    private final static Map<String, Logger> loggers      = new ConcurrentHashMap<>();

    private static final List<LoggingAppender> appenders      = new ArrayList<>();

    private static LoggingAppender[] appenderArray = new LoggingAppender[0];

    private static final List<LoggingAppender> preparers      = new ArrayList<>();

    private static LoggingAppender[] preparerArray = new LoggingAppender[0];

    private static List<SourceFactory> sourceFactories = new ArrayList<>();


    /** the stream where all log messages write to */
    private final static FormattedLogStream logStream = new FormattedLogStream();

    /** Thread that spool all LoggingEvents */
    private static volatile Thread spoolerThread;

    private static Logger configLogger;

    private static Logger applicationLogger;

    static
    {
        try
        {
            addLoggingAppender( logStream );
            configLogger = getLogger( "Config" );
            addLoggingAppender( new LogFileArchiver() );
        }
        catch( Throwable e )
        {
            e.printStackTrace();
        }
    }

    private static void startSpooler()
    {
        Thread thread = new Thread( new Runnable()
        {
            /** {@inheritDoc} */
            @Override
            public void run()
            {
                LogID.setID( "logger" );
                while( spoolerThread != null || !LogBuffer.isEmpty() )
                {
                    try
                    {
                        dispatchEvent( LogBuffer.take(), appenderArray );
                    }
                    catch( InterruptedException e )
                    {
                        spoolerThread = null;
                    }
                    catch( OutOfMemoryError e )
                    {
                        // ignored
                    }
                    catch( Throwable e )
                    {
                        try
                        {
                            getConfigLogger().debug( e );
                        }
                        catch( Throwable e1 )
                        {
                            // ignored
                        }
                    }
                }
                getConfigLogger().debug( "Logging Spooler stopped" );
            }
        }, "Logging Spooler" );
        thread.setDaemon( true );
        spoolerThread = thread;
        thread.start();
    }

    public static void stopSpooler()
    {
        Thread h = spoolerThread;
        spoolerThread = null;
        if( h != null )
        {
            for( int i = 0; i < 100; i++ )
            {
                if( LogBuffer.isEmpty() || !h.isAlive() )
                {
                    break;
                }
                try
                {
                    h.join( 10 );
                }
                catch( InterruptedException e )
                {
                }
            }
            h.interrupt();
            // Max 100ms
            for( int i = 0; i < 10; i++ )
            {
                try
                {
                    h.join( 10 );
                    if( !h.isAlive() )
                    {
                        break;
                    }
                }
                catch( InterruptedException e )
                {
                }
            }
        }

        logStream.closeStream();
    }

    /**
     * Get the Logger for a given class. This means the Logger for the core and the full qualified name from the class
     * will be taken into the log file.
     *
     * @param module the name, which module is this logger, e.g. Database
     * @return the Logger instance
     */
    @Nonnull
    public static Logger getLogger( @Nonnull String module )
    {
        if( spoolerThread == null )
        {
            synchronized( loggers )
            {
                if( spoolerThread == null && logStream != null )
                {
                    LogFileArchiver.rotateFile();
                    startSpooler();
                }
            }
        }
        String s = module;
        module = normalizeModule( module );
        Logger logger = loggers.get( module );
        if( logger == null )
        {
            if( !s.equalsIgnoreCase( module ) )
            {
                getConfigLogger().debug( "Changed '" + s + "' to '" + module + "'" );
            }
            logger = new DefaultLogger( module );
            loggers.put( module, logger );
        }
        return logger;
    }

    /**
     * All a summary for the logging, normalizing the module name and trim it to the major words of the package. Helps
     * to summarize the logging entries.
     *
     * @param module
     * @return a normalized module name
     */
    @Nonnull
    private static String normalizeModule( @Nonnull String module )
    {
        int plz = module.indexOf( '.' );
        if( plz > 0 )
        {
            if( module.startsWith( "waffle." ) )
            {
                return "Authentication";
            }
            else if( module.startsWith( "com.bradmcevoy." ) )
            {
                return "Webdav";
            }
            else if( module.startsWith( "org.compass." ) )
            {
                return "Lucene";
            }
            else if( module.startsWith( "net.sf.ehcache." ) )
            {
                return "Cache";
            }
            else if( module.startsWith( "com.asual.lesscss." ) )
            {
                return "Theme";
            }
            else if( module.startsWith( "org.eclipse.jetty." ) )
            {
                return "Webserver";
            }
            else if( module.startsWith( "com.inet.http." ) )
            {
                return "Webserver";
            }
            else if( module.startsWith( "com.inet.webserver." ) )
            {
                return "Webserver";
            }
            else if( module.startsWith( "org.shredzone.acme4j" ) )
            {
                return "Webserver";
            }
            else if( module.startsWith( "org.jose4j" ) )
            {
                return "Webserver";
            }
            else if( plz > 3 )
            {
                return capitalize( module.substring( 0, plz ) );
            }
            else
            {
                int plz1 = module.indexOf( '.', plz + 1 );
                if( plz1 > 0 )
                {
                    String result = capitalize( module.substring( plz + 1, plz1 ) );
                    int plz2 = module.indexOf( '.', plz1 + 1 );
                    if( plz2 > 0 && plz2 - plz1 > 1 )
                    {
                        String result2 = capitalize( module.substring( plz1 + 1, plz2 ) );
                        return result + ' ' + result2;
                    }
                    return result;
                }
            }
        }
        return module;
    }

    private static String capitalize( @Nonnull String s )
    {
        if( s.length() > 0 && Character.isLowerCase( s.charAt( 0 ) ) )
        {
            return Character.toUpperCase( s.charAt( 0 ) ) + s.substring( 1 );
        }
        return s;
    }

    /**
     * Get a list of all created Logger.
     * 
     * @return a list of loggernames
     */
    public static List<String> getCreatedLoggerNames()
    {
        Object[] keySet = loggers.keySet().toArray();
        Arrays.sort( keySet );
        return (List)Arrays.asList( keySet );
    }

    /**
     * Add a LoggingAppender to the Logger. This means the LogAppender is represent from now on all logging messages.
     * For more details refer to the LoggingAppender interface.
     *
     * @param loggerAppender he new loggerAppender
     */
    public static void addLoggingAppender( LoggingAppender loggerAppender )
    {
        if( loggerAppender == null )
            throw new NullPointerException( "LoggingAppender is null" );
        synchronized( appenders )
        {
            appenders.add( loggerAppender );
            appenderArray = appenders.toArray( appenderArray );
        }
    }

    /**
     * Removes a LoggingAppender from the list of preparers.
     *
     * @param loggerPreparer
     */
    public static void removeLoggingPreparer( LoggingAppender loggerPreparer )
    {
        synchronized( preparers )
        {
            preparers.remove( loggerPreparer );
            preparerArray = preparers.toArray( preparerArray );
        }
    }

    /**
     * Add a LoggingAppender as preparer. A preparer receives every logging event directly in the logging thread.
     *
     * @param loggerPreparer
     */
    public static void addLoggingPreparer( LoggingAppender loggerPreparer )
    {
        if( loggerPreparer == null )
            throw new NullPointerException( "LoggingAppender is null" );
        synchronized( preparers )
        {
            preparers.add( loggerPreparer );
            preparerArray = preparers.toArray( preparerArray );
        }
    }

    /**
     * Removes a LoggerAppender from the list of appenders.
     *
     * @param loggerAppender
     */
    public static void removeLoggingAppender( LoggingAppender loggerAppender )
    {
        synchronized( appenders )
        {
            appenders.remove( loggerAppender );
            appenderArray = appenders.toArray( appenderArray );
        }
    }

    /**
     * Changes the output stream where all messages are logged to
     *
     * @param stream
     */
    public static void setLogStream( PrintStream stream )
    {
        logStream.setStream( stream );
    }

    /**
     * Get the current stream where we logs to.
     *
     * @return
     */
    public static PrintStream getLogStream()
    {
        return logStream.getStream();
    }

    public static void addSourceFactory( SourceFactory sourceFactory )
    {
        sourceFactories.add( sourceFactory );
    }

    public static void setTraceCounter( TraceCounter traceCounter )
    {
        logStream.setTraceCounter( traceCounter );
    }

    /**
     * Default configuration logger. This logger logs all to the error log and stdout, depending on the log level.
     *
     * @return configuration logger
     */
    @Nonnull
    public static Logger getConfigLogger()
    {
        if( configLogger != null )
        {
            return configLogger;
        }
        return new StaticLogger( "Config" )
        {
            @Override
            protected void log( LogLevel level, Object message )
            {
                if( message instanceof Throwable )
                {
                    ( (Throwable)message ).printStackTrace();
                }
                else
                {
                    // log all important messages
                    if( level.getValue() <= 1 )
                    {
                        System.out.println( message );
                    }
                }
            }
        };
    }

    /**
     * @return an application logger, that is the {@link #getLogger(String)} with the core plugin id.
     */
    @Nonnull
    public static Logger getApplicationLogger()
    {
        if( applicationLogger == null )
        {
            String name = ServerPluginManager.getInstance().getCorePluginId();
            for( String key : loggers.keySet() )
            {
                if( key.equalsIgnoreCase( name ) )
                {
                    applicationLogger = getLogger( key );
                    break;
                }
            }
            if( applicationLogger == null )
            {
                return getConfigLogger();
            }
        }
        return applicationLogger;
    }

    /**
     * Simple use method to log to a deprecated message to the application logger at the warning level.
     */
    public static void deprecatedMessage()
    {
        try
        {
            Logger logger = getApplicationLogger();
            if( logger.isWarning() )
            {
                StackTraceElement ste = new Throwable().getStackTrace()[1];
                String method = ste.getClassName() + '.' + ste.getMethodName();
                logger.warn( "The method '" + method
                    + "' is deprecated and will be removed in future major versions. See the API documentation for details of replacement." );
            }
        }
        catch( Throwable e )
        {
            // ignore it
        }
    }

    /**
     * Logging a event. A LoggingEvent will be created and send to the internal spooler.
     *
     * @param module
     * @param level
     * @param dataObject
     */
    static void logEvent( String module, LogLevel level, Object dataObject )
    {
        SourceDescription sourceDescription = null;
        for( SourceFactory sourceFactory : sourceFactories )
        {
            SourceDescription sd = sourceFactory.getSourceDescription();
            if( sd != null )
            {
                sourceDescription = sd;
                break;
            }
        }
        final LoggingEvent event = new LoggingEvent( module, sourceDescription, level, dataObject, LogID.getID() );
        dispatchEvent( event, preparerArray );
        if( spoolerThread != null && spoolerThread != Thread.currentThread() )
        {
            LogBuffer.put( event );
        }
        else
        {
            dispatchEvent( event, appenderArray );
        }
    }

    static void dispatchEvent( @Nonnull LoggingEvent event, LoggingAppender[] appenders )
    {
        for( LoggingAppender loggingAppender : appenders )
        {
            if( loggingAppender == null )
            {
                return;
            }
            loggingAppender.append( event );
        }
    }
}
