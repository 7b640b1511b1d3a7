package com.inet.logging;

import javax.annotation.Nonnull;

/**
 * A Logger that log directly.
 *
 */
public class StaticLogger implements Logger
{

    /**
     * the defined module description
     */
    @Nonnull
    private final String module;

    /**
     * the log level for the logger the higher the more information is logged
     */
    private int logLevel;

    /**
     * Create a new Logger.
     *
     * @param module the module name of this logger
     */
    public StaticLogger( @Nonnull String module )
    {
        this.module = module;
        // Level 1 passes only messages with a level value up to 1: isError is true, isWarning
        // false.
        this.logLevel = 1;
    }

    /**
     * Returns the module name of this logger.
     *
     * @return the module name
     */
    @Nonnull
    public String getName()
    {
        return module;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void status( Object message )
    {
        log( LogLevel.STATUS, message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug( Object message )
    {
        log( LogLevel.DEBUG, message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error( Object message )
    {
        log( LogLevel.ERROR, message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fatal( Object message )
    {
        log( LogLevel.FATAL, message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info( Object message )
    {
        log( LogLevel.INFO, message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn( Object message )
    {
        log( LogLevel.WARN, message );
    }

    /**
     * Passes the message to the LogManager if the level is enabled by the log level of this logger.
     *
     * @param level
     * @param dataObject
     */
    protected void log( LogLevel level, Object dataObject )
    {
        // A higher logLevel logs more, and a message passes when its level value is at most
        // logLevel.
        if( level.getValue() > this.logLevel )
        {
            return;
        }
        LogManager.logEvent( module, level, dataObject );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLogLevel( int logLevel )
    {
        // Accepted range is -1 to 4; -1 makes every is* check return false.
        if( logLevel < -1 || logLevel > 4 )
        {
            throw new IllegalArgumentException( String.valueOf( logLevel ) );
        }
        this.logLevel = logLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLogLevel()
    {
        return logLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDebug()
    {
        // Thresholds: 4 debug, 3 info, 2 warning, 1 error.
        return this.logLevel >= 4;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInfo()
    {
        return this.logLevel >= 3;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWarning()
    {
        return this.logLevel >= 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isError()
    {
        return this.logLevel >= 1;
    }

}
