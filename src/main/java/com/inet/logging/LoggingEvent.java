package com.inet.logging;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * A message that a logger has logged, as it is passed to the {@link LoggingAppender}s.
 */
@InternalApi
public class LoggingEvent
{
    /**
     * Name of the logger's module; TraceCounter uses it as part of the key that identifies the
     * same error.
     */
    private final String            module;

    /**
     * Null when no SourceFactory knew the source of the current thread.
     */
    private final SourceDescription sourceDescription;

    private final LogLevel          level;

    /**
     * Either a text or a Throwable; TraceCounter only counts events whose message is a Throwable
     * and ignores all others.
     */
    private final Object            message;

    private final String            logID;

    /**
     * Create a new event.
     *
     * @param module the module of the logger
     * @param sourceDescription the description of the source or null
     * @param level the level of the message
     * @param message the message, can be a {@link Throwable}
     * @param logID the log id of the thread that logged the message
     */
    public LoggingEvent( String module, @Nullable SourceDescription sourceDescription, LogLevel level, Object message, String logID )
    {
        this.module = module;
        this.sourceDescription = sourceDescription;
        this.level = level;
        this.message = message;
        this.logID = logID;
    }

    /**
     * The module of the logger that logged the message.
     *
     * @return the module name
     */
    public String getModule()
    {
        return module;
    }

    /**
     * The level of the message.
     *
     * @return the level
     */
    public LogLevel getLevel()
    {
        return level;
    }

    /**
     * The logged message.
     *
     * @return the message object, can be a {@link Throwable}
     */
    public Object getMessage()
    {
        return message;
    }

    /**
     * The log id of the thread that logged the message.
     *
     * @return the id
     * @see LogID#getID()
     */
    public String getLogID()
    {
        return logID;
    }
}
