package com.inet.lib.core;

import com.inet.annotations.InternalApi;

/**
 * Receives the log output of the library, see {@link LibBase#getLogHandler()}.
 */
@InternalApi
public interface LogHandler {

    /**
     * Logs an error.
     * @param msg the message
     */
    public void error( String msg );

    /**
     * Logs a warning.
     * @param msg the message
     */
    public void warn( String msg );

    /**
     * Logs an information.
     * @param msg the message
     */
    public void info( String msg );

    /**
     * Logs a debug message.
     * @param msg the message
     */
    public void debug( String msg );
}
