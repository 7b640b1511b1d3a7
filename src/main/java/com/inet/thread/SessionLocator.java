package com.inet.thread;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * Finds the {@link RunnableSession} in which the current thread runs.
 */
@InternalApi
public class SessionLocator
{
    /**
     * One binding per thread. Pool threads keep it across tasks, so callers restore the previous
     * binding when a task ends.
     */
    private static final ThreadLocal<RunnableSession<?>> current = new ThreadLocal<>();

    /**
     * No instances.
     */
    private SessionLocator()
    {
    }

    /**
     * Whether the current thread runs in a session.
     *
     * @return true, if a session exists for the current thread
     */
    public static boolean exists()
    {
        return current.get() != null;
    }

    /**
     * Returns the session of the current thread.
     *
     * @return the session or null if the thread runs in no session
     */
    @Nullable
    public static RunnableSession<?> get()
    {
        return current.get();
    }

    /**
     * Binds the current thread to a session.
     *
     * @param session the session or null to unbind the thread
     * @return the session the thread was bound to before, or null
     */
    @Nullable
    static RunnableSession<?> set( @Nullable RunnableSession<?> session )
    {
        RunnableSession<?> previous = current.get();
        if( session == null )
        {
            // Removes the entry instead of storing null.
            current.remove();
        }
        else
        {
            current.set( session );
        }
        // Returned so the caller can restore it in a finally block.
        return previous;
    }
}
