package com.inet.logging;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Receives the logging events of all loggers.
 *
 * @see LogManager#addLoggingAppender(LoggingAppender)
 * @see LogManager#addLoggingPreparer(LoggingAppender)
 */
@InternalApi
public interface LoggingAppender
{

    /**
     * Handle a logging event.
     *
     * @param event the event
     */
    void append( @Nonnull LoggingEvent event );
}
