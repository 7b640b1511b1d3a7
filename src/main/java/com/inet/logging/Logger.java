package com.inet.logging;

import com.inet.annotations.InternalApi;

/**
 * A logger of a module. The messages are passed to the {@link LogManager} if the log level of the logger allows it.
 * The log levels are: -1 disabled, 0 only status and fatal messages, 1 errors, 2 warnings, 3 information and 4
 * debug output. A message can be any object; a {@link Throwable} is logged with its stack trace.
 *
 * @see LogManager#getLogger(String)
 */
@InternalApi
public interface Logger
{

    /**
     * Log a status message. Status messages are logged for every log level except disabled logging.
     *
     * @param message the message or a {@link Throwable}
     */
    void status( Object message );

    /**
     * Log a debug message.
     *
     * @param message the message or a {@link Throwable}
     */
    void debug( Object message );

    /**
     * Log an error.
     *
     * @param message the message or a {@link Throwable}
     */
    void error( Object message );

    /**
     * Log a fatal error. Fatal errors are logged for every log level except disabled logging.
     *
     * @param message the message or a {@link Throwable}
     */
    void fatal( Object message );

    /**
     * Log an information.
     *
     * @param message the message or a {@link Throwable}
     */
    void info( Object message );

    /**
     * Log a warning.
     *
     * @param message the message or a {@link Throwable}
     */
    void warn( Object message );

    /**
     * Set the log level of this logger.
     *
     * @param logLevel the new level from -1 (disabled) to 4 (debug)
     * @throws IllegalArgumentException if the level is out of range
     */
    void setLogLevel( int logLevel );

    /**
     * Get the log level of this logger.
     *
     * @return the level from -1 (disabled) to 4 (debug)
     */
    int getLogLevel();

    /**
     * Whether debug messages are logged.
     *
     * @return true, if the log level is debug
     */
    boolean isDebug();

    /**
     * Whether information messages are logged.
     *
     * @return true, if the log level is info or higher
     */
    boolean isInfo();

    /**
     * Whether warnings are logged.
     *
     * @return true, if the log level is warning or higher
     */
    boolean isWarning();

    /**
     * Whether errors are logged.
     *
     * @return true, if the log level is error or higher
     */
    boolean isError();
}
