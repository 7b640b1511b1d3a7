package com.inet.logging;

import com.inet.annotations.InternalApi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Limits how often the stack trace of the same error is written to the log. The same error (same module, same type
 * and same stack) is written with its full stack trace up to {@value #MAX_TRACES} times, after that only with its
 * first line.
 *
 * @see LogManager#setTraceCounter(TraceCounter)
 */
@InternalApi
public class TraceCounter
{
    /** How often the stack trace of the same error is written. */
    public static final int MAX_TRACES = 10;

    private static final int MAX_ENTRIES = 1000;

    private final Map<String, Integer> counts = new HashMap<>();

    /**
     * Count the stack trace of the event and check whether it should not be written anymore.
     *
     * @param event the event with a {@link Throwable} as message
     * @return true, if the stack trace of this error was already written often enough
     */
    public synchronized boolean traceLimitExceeded( @Nonnull LoggingEvent event )
    {
        Object message = event.getMessage();
        if( !(message instanceof Throwable) )
        {
            return false;
        }
        Throwable th = (Throwable)message;
        // Two errors count as the same only if module, exception class and stack frames all match;
        // the exception message is not part of the key.
        String key = event.getModule() + ':' + th.getClass().getName() + ':' + Arrays.hashCode( th.getStackTrace() );
        // Caps memory at MAX_ENTRIES keys; a new key on a full map drops all counts, so known
        // errors get full traces again.
        if( counts.size() >= MAX_ENTRIES && !counts.containsKey( key ) )
        {
            counts.clear();
        }
        // merge returns the count including this event, so the first 10 occurrences return false
        // and the 11th and later return true.
        return counts.merge( key, 1, Integer::sum ).intValue() > MAX_TRACES;
    }
}
