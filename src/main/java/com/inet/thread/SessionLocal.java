package com.inet.thread;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A variable with one value per session. A thread that runs in a {@link RunnableSession} (see {@link SessionLocator})
 * shares the value with all threads of that session. A thread without a session has its own value, for example a
 * request thread of the web server; it must be removed with {@link #removeThreadFromSession()} or
 * {@link #allRemoveThreadFromSession()} when the request ends.
 *
 * @param <T> the type of the value
 */
@InternalApi
public class SessionLocal<T>
{
    /** All session locals, to remove the values of the current thread and to copy them into a new session. */
    private static final Set<SessionLocal<?>> all = Collections.synchronizedSet( Collections.newSetFromMap( new WeakHashMap<>() ) );

    /** The values of the threads without a session. */
    private final Map<Thread, T>              threadValues = Collections.synchronizedMap( new WeakHashMap<>() );

    /** The sessions that got a value of this session local. */
    private final Set<RunnableSession<?>>     sessions     = Collections.synchronizedSet( Collections.newSetFromMap( new WeakHashMap<>() ) );

    /**
     * Creates a new session local without values.
     */
    public SessionLocal()
    {
        // Registering makes this local part of allRemoveThreadFromSession and copyCurrentValues;
        // the weak set drops it once it is no longer referenced elsewhere.
        all.add( this );
    }

    /**
     * Returns the value of the session of the current thread, or of the thread itself if it runs in no session.
     *
     * @return the value or null if not set
     */
    @Nullable
    public T get()
    {
        RunnableSession<?> session = SessionLocator.get();
        // While the thread runs in a session, its own thread value is ignored but kept.
        return session != null ? session.getSessionValue( this ) : threadValues.get( Thread.currentThread() );
    }

    /**
     * Sets the value for the session of the current thread, or for the thread itself if it runs in no session.
     *
     * @param value the value, null removes it
     */
    public void set( @Nullable T value )
    {
        RunnableSession<?> session = SessionLocator.get();
        if( session != null )
        {
            setInSession( session, value );
        }
        else if( value == null )
        {
            threadValues.remove( Thread.currentThread() );
        }
        else
        {
            // Keys are weak, so values of threads that have ended and been collected disappear
            // even if never removed.
            threadValues.put( Thread.currentThread(), value );
        }
    }

    /**
     * Removes the value that belongs to the current thread itself. The values of sessions are kept.
     */
    public void removeThreadFromSession()
    {
        threadValues.remove( Thread.currentThread() );
    }

    /**
     * Removes the values of all threads and all sessions.
     */
    public void clearInAllThreads()
    {
        threadValues.clear();
        List<RunnableSession<?>> copy;
        // Copy and clear under the lock, then call the sessions outside it, so no session code
        // runs while the set is locked.
        synchronized( sessions )
        {
            copy = new ArrayList<>( sessions );
            sessions.clear();
        }
        for( RunnableSession<?> session : copy )
        {
            session.setSessionValue( this, null );
        }
    }

    /**
     * Removes the values of the current thread itself from all session locals.
     *
     * @see #removeThreadFromSession()
     */
    public static void allRemoveThreadFromSession()
    {
        for( SessionLocal<?> local : snapshot() )
        {
            local.removeThreadFromSession();
        }
    }

    /**
     * Copies the values that the current thread sees into a new session.
     *
     * @param session the new session
     */
    static void copyCurrentValues( @Nonnull RunnableSession<?> session )
    {
        for( SessionLocal<?> local : snapshot() )
        {
            local.copyCurrentValue( session );
        }
    }

    /**
     * Copies the value that the current thread sees into a session.
     *
     * @param session the session
     */
    private void copyCurrentValue( @Nonnull RunnableSession<?> session )
    {
        // The session value if the current thread runs in a session, otherwise its own thread
        // value.
        T value = get();
        if( value != null )
        {
            setInSession( session, value );
        }
    }

    /**
     * Sets the value in a session and remembers the session.
     *
     * @param session the session
     * @param value the value, null removes it
     */
    private void setInSession( @Nonnull RunnableSession<?> session, @Nullable T value )
    {
        if( value != null )
        {
            // Only sessions that get a value are remembered; setting null does not remove the
            // session from the set.
            sessions.add( session );
        }
        session.setSessionValue( this, value );
    }

    /**
     * Returns a copy of all session locals.
     *
     * @return the list
     */
    @Nonnull
    private static List<SessionLocal<?>> snapshot()
    {
        // Iterating a synchronized set requires holding its lock; the copy lets callers loop
        // without it and ignore locals created meanwhile.
        synchronized( all )
        {
            return new ArrayList<>( all );
        }
    }
}
