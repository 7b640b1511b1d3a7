package com.inet.logging;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Creates the loggers of core modules in advance, so that they are listed with {@link LogManager#getCreatedLoggerNames()}
 * and get their configured log levels before the first message.
 */
@InternalApi
public class CoreLoggers
{
    /**
     * No instances.
     */
    private CoreLoggers()
    {
    }

    /**
     * Create the loggers of the given modules.
     *
     * @param modules the names of the modules
     */
    public static void addLoggers( @Nonnull String... modules )
    {
        for( String module : modules )
        {
            // The returned logger is dropped on purpose. The call alone creates it, so it gets
            // listed and gets its configured level.
            LogManager.getLogger( module );
        }
    }
}
