package com.inet.thread;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs tasks in threads of a pool. Every task runs in a {@link RunnableSession}: while the task runs, the
 * {@link SessionLocal}s of its thread see the values of that session. A main thread starts a new hierarchy of sessions,
 * a sub thread also belongs to the sessions of the thread that starts it.
 */
@InternalApi
public class ThreadPool
{
    /** The default pool of the server. */
    public static final ThreadPool DEFAULT = new ThreadPool( "ThreadPool" );

    /** How long {@link Work#cancel()} waits for the end of the task in milliseconds. */
    private static final long CANCEL_TIMEOUT = 1000;

    private final ExecutorService  executor;

    private final Map<Thread, Work<?>> works = new ConcurrentHashMap<>();

    /**
     * Creates a pool whose daemon threads are named with the given prefix.
     *
     * @param name the name prefix of the threads
     */
    private ThreadPool( @Nonnull String name )
    {
        AtomicInteger counter = new AtomicInteger();
        // A cached pool starts a new thread whenever no idle one is free, so tasks never wait in a
        // queue; idle threads are reused for later tasks.
        executor = Executors.newCachedThreadPool( task -> {
            // The counter is per pool, so names run prefix-1, prefix-2 and so on.
            Thread thread = new Thread( task, name + '-' + counter.incrementAndGet() );
            thread.setDaemon( true );
            return thread;
        } );
    }

    /**
     * Starts a task as the main thread of a session. It does not belong to the sessions of the calling thread.
     *
     * @param <T> the result type
     * @param task the task; if it is a {@link NamedTask} the thread gets its name
     * @param session the session of the task, can be null
     * @param parentSession an additional parent session, can be null
     * @return the started work
     */
    @Nonnull
    public <T> Work<T> startMainThread( @Nonnull Callable<T> task, @Nullable RunnableSession<?> session, @Nullable RunnableSession<?> parentSession )
    {
        // The task is passed twice: once to run and once to look for a NamedTask name.
        return start( task, task, session, parentSession, false );
    }

    /**
     * Starts a task as a sub thread: it belongs to the given session, the parent session and the sessions of the
     * calling thread.
     *
     * @param <T> the result type
     * @param task the task; if it is a {@link NamedTask} the thread gets its name
     * @param session the session of the task, can be null
     * @param parentSession the session of the parent task, can be null
     * @return the started work
     */
    @Nonnull
    public <T> Work<T> startSubThread( @Nonnull Callable<T> task, @Nullable RunnableSession<?> session, @Nullable RunnableSession<?> parentSession )
    {
        return start( task, task, session, parentSession, true );
    }

    /**
     * Starts a task as a sub thread: it belongs to the given session and the sessions of the calling thread.
     *
     * @param task the task; if it is a {@link NamedTask} the thread gets its name
     * @param session the session of the task, can be null
     * @return the started work
     */
    @Nonnull
    public Work<Object> startSubThread( @Nonnull Runnable task, @Nullable RunnableSession<?> session )
    {
        // The Callable wrapper returns null and is no NamedTask, so the original Runnable is
        // passed for the name.
        return start( Executors.callable( task ), task, session, null, true );
    }

    /**
     * Returns the sessions of the current thread: its own session first, then its parent sessions.
     *
     * @return the sessions, empty if the thread runs in no session
     */
    @Nonnull
    public Collection<RunnableSession<?>> getParentSessionsForCurrentThread()
    {
        // In a pool thread the work's list is the full chain; a copy keeps callers from changing
        // it.
        Work<?> work = works.get( Thread.currentThread() );
        if( work != null )
        {
            return new ArrayList<>( work.sessions );
        }
        // Outside the pool only the thread's own session is known, with no parents.
        List<RunnableSession<?>> result = new ArrayList<>();
        RunnableSession<?> session = SessionLocator.get();
        if( session != null )
        {
            result.add( session );
        }
        return result;
    }

    /**
     * Returns the current stack traces of the threads of this pool that work for the given session.
     *
     * @param session the session
     * @return the stack traces by thread
     */
    @Nonnull
    public Map<Thread, StackTraceElement[]> getStackTraces( @Nullable RunnableSession<?> session )
    {
        Map<Thread, StackTraceElement[]> traces = new HashMap<>();
        for( Map.Entry<Thread, Work<?>> entry : works.entrySet() )
        {
            // Matches only the task's own session, by identity, not its parent sessions; a null
            // session gives an empty map.
            if( session != null && entry.getValue().session == session )
            {
                traces.put( entry.getKey(), entry.getKey().getStackTrace() );
            }
        }
        return traces;
    }

    /**
     * Creates the work and hands it to the executor.
     *
     * @param <T> the result type
     * @param callable the task to call
     * @param task the original task, for the name
     * @param session the session of the task
     * @param parentSession a parent session
     * @param inherit whether the sessions of the calling thread are parents too
     * @return the work
     */
    @Nonnull
    private <T> Work<T> start( @Nonnull Callable<T> callable, @Nonnull Object task, @Nullable RunnableSession<?> session, @Nullable RunnableSession<?> parentSession, boolean inherit )
    {
        // The order is own session, given parent, then the caller's sessions; addSession skips
        // nulls and duplicates by equals.
        List<RunnableSession<?>> sessions = new ArrayList<>();
        addSession( sessions, session );
        addSession( sessions, parentSession );
        if( inherit )
        {
            // Evaluated in the calling thread, before the task is handed over.
            for( RunnableSession<?> parent : getParentSessionsForCurrentThread() )
            {
                addSession( sessions, parent );
            }
        }
        String name = task instanceof NamedTask ? ((NamedTask)task).getTaskName() : null;
        Work<T> work = new Work<>( callable, session, sessions, name );
        executor.execute( () -> run( work ) );
        // Returned at once; the task may not have started yet.
        return work;
    }

    /**
     * Adds a session to the list if it is not null and not already in the list.
     *
     * @param sessions the list
     * @param session the session
     */
    private static void addSession( @Nonnull List<RunnableSession<?>> sessions, @Nullable RunnableSession<?> session )
    {
        if( session != null && !sessions.contains( session ) )
        {
            sessions.add( session );
        }
    }

    /**
     * Runs a work in the current pool thread, bound to its session.
     *
     * @param work the work
     */
    private void run( @Nonnull Work<?> work )
    {
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        // A null work.session unbinds the thread for this task.
        RunnableSession<?> previous = SessionLocator.set( work.session );
        // Registered before the task runs, so sub threads it starts inherit its sessions.
        works.put( thread, work );
        try
        {
            if( work.name != null )
            {
                thread.setName( work.name );
            }
            work.future.run();
        }
        finally
        {
            // Pool threads are reused, so the work, session and name are reset for the next task.
            works.remove( thread );
            SessionLocator.set( previous );
            thread.setName( threadName );
            Thread.interrupted(); // a cancel must not reach the next task of this thread
            // Counted down last, so a successful cancel means the cleanup of this thread has
            // finished.
            work.finished.countDown();
        }
    }

    /**
     * A task that was started in the pool.
     *
     * @param <T> the result type of the task
     */
    public static class Work<T>
    {
        private final FutureTask<T>            future;

        private final RunnableSession<?>       session;

        private final List<RunnableSession<?>> sessions;

        private final String                   name;

        private final CountDownLatch           finished = new CountDownLatch( 1 );

        /**
         * Creates a work.
         *
         * @param callable the task
         * @param session the session of the task
         * @param sessions the session and all parent sessions
         * @param name the thread name or null
         */
        private Work( @Nonnull Callable<T> callable, @Nullable RunnableSession<?> session, @Nonnull List<RunnableSession<?>> sessions, @Nullable String name )
        {
            // Exceptions of the task are logged at debug level and then stored in the future as
            // usual.
            this.future = new FutureTask<T>( callable )
            {
                @Override
                protected void setException( Throwable th )
                {
                    LogManager.getConfigLogger().debug( th );
                    super.setException( th );
                }
            };
            this.session = session;
            this.sessions = sessions;
            this.name = name;
        }

        /**
         * Cancels the task: a task that did not start yet will not run, a running task is interrupted. Waits a short
         * time for the end of the task.
         *
         * @return true, if the task has ended
         */
        public boolean cancel()
        {
            // A running task is interrupted. One not started yet is skipped by FutureTask.run, but
            // run still counts the latch down.
            future.cancel( true );
            try
            {
                // False on timeout, when the task may still be running.
                return finished.await( CANCEL_TIMEOUT, TimeUnit.MILLISECONDS );
            }
            catch( InterruptedException e )
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
