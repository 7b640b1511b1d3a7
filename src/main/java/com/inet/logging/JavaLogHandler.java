/*
 * Bridges java.util.logging into a Logger of this package. Each handler attaches itself to a named
 * JUL logger, copies the target logger's integer level onto that JUL logger as a Level, and
 * forwards every published record. All handlers are kept in a static set, so a change of the
 * log-levels configuration reapplies the level to each of them. Records are mapped by Level
 * threshold to error, warn, info or debug. The formatted message and the thrown exception are sent
 * as separate calls.
 */
package com.inet.logging;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.annotation.Nullable;

/**
 * A {@link java.util.logging.Handler} that log messages to a {@link Logger}.
 *
 */
public class JavaLogHandler extends Handler
{
    private static final Set<JavaLogHandler> handlers = ConcurrentHashMap.newKeySet();

    private static final ConfigValue<LogLevelsDefaults> logLevelsConfig = new ConfigValue<LogLevelsDefaults>( ConfigKey.LOG_LEVELS )
    {
        /**
         * {@inheritDoc}
         */
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            // Every handler ever constructed is revisited, since each one is added to the set in
            // its constructor.
            for( JavaLogHandler javaLogHandler : handlers )
            {
                javaLogHandler.applyLevel();
            }
        }
    };

    private final java.util.logging.Logger javaLogger;

    private final Logger inetLogger;

    /**
     * @param javaLoggerName for &quot;&quot; this is the root logger
     * @param inetLogger the logger that receives the messages
     */
    public JavaLogHandler( String javaLoggerName, Logger inetLogger )
    {
        this.javaLogger = java.util.logging.Logger.getLogger( javaLoggerName );
        this.inetLogger = inetLogger;
        // Attaching to the JUL logger and registering in the set both happen before the first
        // level is applied.
        this.javaLogger.addHandler( this );
        handlers.add( this );
        applyLevel();
    }

    private void applyLevel()
    {
        int logLevel = this.inetLogger.getLogLevel();
        Level j;
        // Level 0 maps to OFF, 1 to SEVERE, 2 to WARNING, 3 to INFO and 4 to ALL. Any other value,
        // negative ones included, also turns the JUL logger off.
        switch( logLevel )
        {
            case 0:
                j = Level.OFF;
                break;
            case 1:
                j = Level.SEVERE;
                break;
            case 2:
                j = Level.WARNING;
                break;
            case 3:
                j = Level.INFO;
                break;
            case 4:
                j = Level.ALL;
                break;
            default:
                j = Level.OFF;
                break;

        }
        this.javaLogger.setLevel( j );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void publish( LogRecord record )
    {
        final Level level = record.getLevel();
        // formatMessage fills in record parameters and localisation. A record without a throwable
        // passes null as its second message, which logToInetLogger skips.
        logToInetLogger( level, new SimpleFormatter().formatMessage( record ) );
        logToInetLogger( level, record.getThrown() );
    }

    private void logToInetLogger( Level level, Object msg )
    {
        // A missing level or message produces no call, so a record with no throwable yields only
        // one forwarded entry.
        if( level == null || msg == null )
        {
            return;
        }
        int levelValue = level.intValue();
        // These checks use the standard JUL values: SEVERE 1000, WARNING 900, INFO 800. For
        // example, CONFIG (700) and FINE (500) both fall through to debug.
        if( levelValue >= Level.SEVERE.intValue() )
        {
            this.inetLogger.error( msg );
        }
        else if( levelValue >= Level.WARNING.intValue() )
        {
            this.inetLogger.warn( msg );
        }
        else if( levelValue >= Level.INFO.intValue() )
        {
            this.inetLogger.info( msg );
        }
        else
        {
            this.inetLogger.debug( msg );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush()
    {
        // not needed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        // not needed
    }

}
