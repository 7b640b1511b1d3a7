package com.inet.thread;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Delivers events to registered listeners in a separate thread, one event after the other in the order they were
 * fired. An error of one listener is logged and does not stop the delivery to the other listeners.
 *
 * @param <L> the type of the listeners
 */
@InternalApi
public class EventDispatcher<L>
{
    private final List<L>            listeners = new CopyOnWriteArrayList<>();

    private final boolean            useSession;

    private final ThreadPoolExecutor executor;

    /**
     * Volatile because dispatchEventAndWait reads it from other threads. Set again on each task,
     * since an idle thread ends and a new one replaces it.
     */
    private volatile Thread          dispatchThread;

    /**
     * Creates a dispatcher that calls the listeners in the session of the thread that fires the event.
     */
    public EventDispatcher()
    {
        this( true );
    }

    /**
     * Creates a dispatcher.
     *
     * @param useSession true, to call the listeners in the session of the thread that fires the event, so that they
     *            see its {@link SessionLocal} values (for example the current user); false, to call them in no session
     */
    public EventDispatcher( boolean useSession )
    {
        this.useSession = useSession;
        // One thread and an unbounded queue: tasks run one at a time in submission order and are
        // never rejected for lack of space. The thread ends after 30 s idle and is created again
        // for the next task.
        this.executor = new ThreadPoolExecutor( 1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), task -> {
            Thread thread = new Thread( task, "EventDispatcher" );
            // Daemon, so an idle dispatcher does not keep the JVM running.
            thread.setDaemon( true );
            return thread;
        } );
        this.executor.allowCoreThreadTimeOut( true );
    }

    /**
     * Adds a listener.
     *
     * @param listener the listener
     */
    public void registerListener( @Nonnull L listener )
    {
        listeners.add( listener );
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener
     */
    public void unregisterListener( @Nonnull L listener )
    {
        listeners.remove( listener );
    }

    /**
     * Delivers an event to all listeners, without waiting.
     *
     * @param event called for each listener
     */
    public void dispatchEvent( @Nonnull Consumer<L> event )
    {
        executor.execute( inSession( () -> deliver( event ) ) );
    }

    /**
     * Runs an action in the order of the events, without waiting.
     *
     * @param event the action
     */
    public void dispatchEvent( @Nonnull Runnable event )
    {
        executor.execute( inSession( event ) );
    }

    /**
     * Delivers an event to all listeners and waits until all listeners have handled it.
     *
     * @param event called for each listener
     */
    public void dispatchEventAndWait( @Nonnull Consumer<L> event )
    {
        // With one dispatch thread, a listener waiting on its own queue would block forever, so
        // the event is delivered directly.
        if( Thread.currentThread() == dispatchThread )
        {
            // called by a listener: the delivery thread can not wait for itself
            deliver( event );
            return;
        }
        try
        {
            // Blocks until the single thread reaches this task, after all events fired before it.
            executor.submit( inSession( () -> deliver( event ) ) ).get();
        }
        catch( InterruptedException e )
        {
            // Restores the interrupt flag; the event stays queued and is still delivered later.
            Thread.currentThread().interrupt();
        }
        catch( ExecutionException e )
        {
            LogManager.getConfigLogger().error( e.getCause() );
        }
    }

    /**
     * Calls the event for each listener.
     *
     * @param event the event
     */
    private void deliver( @Nonnull Consumer<L> event )
    {
        // The copy-on-write list iterates over a snapshot, so listeners added or removed during
        // delivery do not change this event.
        for( L listener : listeners )
        {
            try
            {
                event.accept( listener );
            }
            catch( Throwable th )
            {
                LogManager.getConfigLogger().error( th );
            }
        }
    }

    /**
     * Wraps an action so that it runs in the session of the current thread, if {@link #useSession} is set.
     *
     * @param action the action
     * @return the wrapped action
     */
    @Nonnull
    private Runnable inSession( @Nonnull Runnable action )
    {
        // Taken in the firing thread, before the task is queued.
        RunnableSession<?> session = sessionOfCaller();
        return () -> {
            dispatchThread = Thread.currentThread();
            RunnableSession<?> previous = SessionLocator.set( session );
            try
            {
                action.run();
            }
            catch( Throwable th )
            {
                LogManager.getConfigLogger().error( th );
            }
            finally
            {
                // Restores the earlier binding so a pooled thread carries no session into its next
                // task.
                SessionLocator.set( previous );
            }
        };
    }

    /**
     * Returns the session for the listeners: the session of the current thread or a copy of the values of a thread
     * without session.
     *
     * @return the session or null if {@link #useSession} is not set
     */
    @Nullable
    private RunnableSession<?> sessionOfCaller()
    {
        if( !useSession )
        {
            return null;
        }
        RunnableSession<?> session = SessionLocator.get();
        // A thread without a session gets a new session holding a copy of its current values.
        return session != null ? session : new BaseRunnableSession();
    }
}
