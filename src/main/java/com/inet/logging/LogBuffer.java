package com.inet.logging;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Nonnull;

/**
 * The queue of the logging events that wait for the logging spooler thread of the {@link LogManager}.
 */
class LogBuffer
{
    /**
     * Unbounded (capacity Integer.MAX_VALUE), so put does not wait for the spooler thread.
     */
    private static final BlockingQueue<LoggingEvent> queue = new LinkedBlockingQueue<>();

    /**
     * Add an event to the end of the queue.
     *
     * @param event the event
     */
    static void put( @Nonnull LoggingEvent event )
    {
        queue.add( event );
    }

    /**
     * Remove the first event, waiting until an event is available.
     *
     * @return the event
     * @throws InterruptedException if the waiting thread was interrupted
     */
    @Nonnull
    static LoggingEvent take() throws InterruptedException
    {
        return queue.take();
    }

    /**
     * Whether no event is waiting.
     *
     * @return true, if the queue is empty
     */
    static boolean isEmpty()
    {
        // The result may already be stale, because other threads can put or take at any time.
        return queue.isEmpty();
    }
}
