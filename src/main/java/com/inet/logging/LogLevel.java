package com.inet.logging;

import com.inet.annotations.InternalApi;

/**
 * The level of a logging event. A message is logged if the value of its level is not greater than the log level of
 * the logger.
 */
@InternalApi
public enum LogLevel
{
    /** Status messages, logged if logging is enabled. */
    STATUS( 0 ),

    /** Fatal errors, logged if logging is enabled. */
    FATAL( 0 ),

    /** Errors. */
    ERROR( 1 ),

    /** Warnings. */
    WARN( 2 ),

    /** Information. */
    INFO( 3 ),

    /** Debug output. */
    DEBUG( 4 ),

    /** The stack trace lines that follow a logged {@link Throwable}. */
    TRACE( 4 );

    /**
     * STATUS and FATAL share 0, so every enabled level logs them. TRACE shares 4 with DEBUG. For
     * example, WARN (2) is logged at levels 2 to 4.
     */
    private final int value;

    private LogLevel( int value )
    {
        this.value = value;
    }

    /**
     * The value of this level, compared with the log level of a logger.
     *
     * @return the value from 0 to 4
     */
    public int getValue()
    {
        return value;
    }
}
