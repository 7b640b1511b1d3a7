package com.inet.thread;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Util class for thread allocation and synchronization
 */
@InternalApi
public class ThreadUtils {

    /**
     * Stops a given thread by interrupting it. The method waits for the thread to terminate and tries again up to 1000
     * times. All {@link ThreadGroup}s and {@link RunnableSession}s inside this Thread should be destroyed from outside of
     * the thread.
     *
     * @param thread thread that should be stopped
     * @return true, if threads is ended
     */
    public static boolean stopThread( Thread thread )
    {
        // A null thread and the calling thread are skipped, since a thread joining itself would
        // never return. Both cases return false.
        if( thread != null && thread != Thread.currentThread() ) // deadlocks prevention
        {
            Logger logger = LogManager.getApplicationLogger();
            if( logger.isDebug() )
            {
                logger.debug( "wait until '" + thread.getName() + "' thread dies from thread '" + Thread.currentThread().getName()
                    + "'" );
            }
            // Each round sends a fresh interrupt because the target may have cleared its flag.
            // That is 1000 rounds of at most 10 ms join, roughly ten seconds or more.
            for( int i = 0; i < 1000; i++ )
            {
                // interrupt the thread
                thread.interrupt();
                try
                {
                    // wait for the thread (join waits until the thread is stopped)
                    thread.join( 10 ); // 10ms timeout
                    if( !thread.isAlive() )
                    {
                        if( logger.isDebug() )
                        {
                            logger.debug( "'" + thread.getName() + "' thread ended" );
                        }
                        return true;
                    }
                }
                catch( InterruptedException e )
                {
                    // thread could not be stopped
                    // try again
                    logger.error( e );
                }
            }
            if( thread.isAlive() )
            {
                logger.error( "thread '" + thread.getName() + "' is alive" );
                try
                {
                    // Integer.MAX_VALUE asks for the full stack. If the thread ends meanwhile the
                    // info is null, and the Throwable catch logs that instead.
                    logger.error( ManagementFactory.getThreadMXBean().getThreadInfo( thread.getId(), Integer.MAX_VALUE ).toString() );
                }
                catch( Throwable e )
                {
                    logger.error( e );
                }
            }
        }
        return false;
    }

    /**
     * Get a {@link Semaphore}
     *
     * @param key the key identifies the requested semaphore, must not be null
     * @return the semaphore
     */
    @Nonnull
    public static Semaphore getSemaphore( Object key )
    {
        // The map is a plain HashMap, so every read and write, close included, goes through its
        // monitor.
        synchronized( semaphores )
        {
            Semaphore semaphore = semaphores.get( key );
            if( semaphore == null )
            {
                // Keys are matched by equals and hashCode, so equal keys share one instance.
                semaphore = new Semaphore( key );
                semaphores.put( key, semaphore );
            }
            // Each getSemaphore must be paired with exactly one close. Any surplus reference keeps
            // the entry in the map forever.
            semaphore.refCount++;
            return semaphore;
        }
    }

    /**
     * A Semaphore is a lightweight signal object for transactional threads. Multiple instances with the same key
     * describes the same signal. You can use this class in an try with resources block.
     */
    public static class Semaphore implements Closeable {

        private Object key;

        private int refCount;

        Semaphore( Object key )
        {
            this.key = key;
        }

        /**
         * Frees the Semaphore
         */
        @Override
        public void close()
        {
            synchronized( semaphores )
            {
                refCount--;
                if( refCount == 0 )
                {
                    semaphores.remove( key );
                }
            }
        }
    }

    /**
     * Check the current thread for interruption
     *
     * @throws InterruptedException on interruption
     */
    public static void checkInterruption() throws InterruptedException
    {
        if( Thread.currentThread().isInterrupted() )
        {
            throw new InterruptedException();
        }
    }

    private static final HashMap<Object, Semaphore> semaphores = new HashMap<>();

    /**
     * Get a lock. Note that the same thread can lock multiple times.
     *
     * @param key the key, which identifies the requested lock, must not be null
     * @return the Lock object. The caller must release the lock, call Lock.unlock. The easiest way is: <pre><code>
     *         try( Lock lock = ThreadUtils.getLock( someKey ) ){
     *         //some code
     *         }
     *         </code></pre>
     */
    @Nonnull
    public static Lock getLock( Object key )
    {
        // The reference count is raised under the map monitor before waiting. A holder closing
        // meanwhile therefore cannot drop the entry, and a later caller cannot create a second
        // Lock for the same key that would run alongside this one.
        Lock lock;
        synchronized( locks )
        {
            lock = locks.get( key );
            if( lock == null )
            {
                lock = new Lock( key );
                locks.put( key, lock );
            }
            lock.refCount++;
        }
        // Blocking happens outside the map monitor, so waiting on one key never stalls getLock,
        // tryLock or close for other keys.
        lock.lock();
        return lock;
    }

    /**
     * Try to get a lock without waiting. Note that the same thread can lock multiple times.
     *
     * @param key the key, which identifies the requested lock, must not be null
     * @return the Lock object when the lock could be acquired otherwise null. If you use try-with-resources the lock
     *         will be automatically released
     */
    @Nullable
    public static Lock tryLock( Object key )
    {
        Lock lock;
        synchronized( locks )
        {
            lock = locks.get( key );
            if( lock == null )
            {
                lock = new Lock( key );
                locks.put( key, lock );
            }
            lock.refCount++;
        }
        if( lock.tryLock() )
        {
            return lock;
        }

        // A failed attempt takes back its reference, so it neither keeps the entry alive nor needs
        // a close.
        synchronized( locks )
        {
            lock.refCount--;
            if( lock.refCount == 0 )
            {
                locks.remove( key );
            }
        }

        return null;
    }

    private static final HashMap<Object, Lock> locks = new HashMap<>();

    /**
     * A Lock is a mutual exclusion lock against concurrent access intend to old semaphore with key. It can be hold
     * repetitive but must be unlocked multiple times. You can use this class in an try with resources block.
     */
    public static class Lock extends ReentrantLock implements Closeable {

        private Object key;

        private int refCount;

        Lock( Object key )
        {
            // false selects a non-fair lock: a waiting thread is not guaranteed to get it in
            // arrival order.
            super( false );
            this.key = key;
        }

        /**
         * Unlocks the Lock
         */
        @Override
        public void close()
        {
            // Unlocking comes first. If the calling thread does not hold the lock, ReentrantLock
            // throws IllegalMonitorStateException and the count is left unchanged.
            super.unlock();
            synchronized( locks )
            {
                // Every getLock or successful tryLock, nested ones by the same thread included,
                // adds one reference. The entry stays until the last close.
                refCount--;
                if( refCount == 0 )
                {
                    locks.remove( key );
                }
            }
        }

        /**
         * Plain unlock calls close so the map reference is released too. close calls super.unlock,
         * which avoids recursing back here.
         */
        @Override
        public void unlock()
        {
            close();
        }
    }

    /**
     * Write a thread dump to the given {@link OutputStream}.
     *
     * @param out a target {@link OutputStream}
     * @throws IOException if an I/O error occurs
     */
    public static void threadDump( OutputStream out ) throws IOException
    {
        threadDump( new UTF8StreamWriter( out ) );
    }

    /**
     * Write a thread dump to the given {@link Writer}.
     *
     * @param out a target {@link Writer}
     * @throws IOException if an I/O error occurs
     */
    public static void threadDump( Writer out ) throws IOException
    {
        // Both flags must be true, or getLockedMonitors and getLockedSynchronizers come back empty
        // and the dump shows no held locks.
        java.lang.management.ThreadInfo[] infos = ManagementFactory.getThreadMXBean().dumpAllThreads( true, true );
        for( java.lang.management.ThreadInfo info : infos )
        {
            out.write( threadInfoToString( info ) );
        }
    }

    /**
     * Creates a readable representation of a {@link ThreadInfo}.
     *
     * @param info the {@link java.lang.management.ThreadInfo}, must not be null.
     * @return a readable representation
     */
    public static String threadInfoToString( ThreadInfo info )
    {
        StringBuilder sb =
            new StringBuilder( "\"" + info.getThreadName() + "\"" + " Id=" + info.getThreadId() + " " + info.getThreadState() );
        if( info.getLockName() != null )
        {
            sb.append( " on " + info.getLockName() );
        }
        if( info.getLockOwnerName() != null )
        {
            sb.append( " owned by \"" + info.getLockOwnerName() + "\" Id=" + info.getLockOwnerId() );
        }
        if( info.isSuspended() )
        {
            sb.append( " (suspended)" );
        }
        if( info.isInNative() )
        {
            sb.append( " (in native)" );
        }
        sb.append( '\n' );
        int i = 0;
        StackTraceElement[] stackTrace = info.getStackTrace();
        for( ; i < stackTrace.length; i++ )
        {
            StackTraceElement ste = stackTrace[i];
            sb.append( "\tat " + ste.toString() );
            sb.append( '\n' );
            // The lock a thread is blocked or waiting on belongs to its top frame, so it is
            // printed only after frame 0.
            if( i == 0 && info.getLockInfo() != null )
            {
                Thread.State ts = info.getThreadState();
                switch( ts )
                {
                    case BLOCKED:
                        sb.append( "\t-  blocked on " + info.getLockInfo() );
                        sb.append( '\n' );
                        break;
                    case WAITING:
                        sb.append( "\t-  waiting on " + info.getLockInfo() );
                        sb.append( '\n' );
                        break;
                    case TIMED_WAITING:
                        sb.append( "\t-  waiting on " + info.getLockInfo() );
                        sb.append( '\n' );
                        break;
                    default:
                }
            }

            // A monitor is listed under the frame whose depth matches where it was entered.
            for( MonitorInfo mi : info.getLockedMonitors() )
            {
                if( mi.getLockedStackDepth() == i )
                {
                    sb.append( "\t-  locked " + mi );
                    sb.append( '\n' );
                }
            }
        }
        if( i < stackTrace.length )
        {
            sb.append( "\t..." );
            sb.append( '\n' );
        }

        // Ownable synchronizers such as ReentrantLock, and so Lock above, have no frame and are
        // listed after the stack.
        LockInfo[] locks = info.getLockedSynchronizers();
        if( locks.length > 0 )
        {
            sb.append( "\n\tNumber of locked synchronizers = " + locks.length );
            sb.append( '\n' );
            for( LockInfo li : locks )
            {
                sb.append( "\t- " + li );
                sb.append( '\n' );
            }
        }
        sb.append( '\n' );
        return sb.toString();
    }

    /**
     * Returns true, when the calling thread has a user interaction session assigned. E.g. if true it is not safe to dispose the
     * calling thread.
     *
     * @return boolean true, when an interaction could be bound to the calling thread
     */
    public static boolean isGuiThread()
    {
        // The answer depends only on whether SessionStore has an HTTP session bound to the calling
        // thread.
        return SessionStore.getHttpSession() != null;
    }
}
