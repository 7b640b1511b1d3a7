/*
 * Tests ThreadUtils' named locks and semaphores, stopping and interrupting threads, SessionLocal
 * values bound to sessions, and the order and session context of EventDispatcher deliveries. The
 * helper other runs a task on a plain new thread outside any session, while in runs it on a pool
 * thread of a given session. Both wait at most ten seconds and pass the task's exception on
 * through the future.
 */
package com.inet.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Locks and thread stops of {@link ThreadUtils}, values per session and the event dispatcher.
 */
public class ThreadsTest {

    /** Runs the task in another thread and returns its result. */
    private static <T> T other( Callable<T> task ) throws Exception {
        // The future carries the value or the task's exception back to the caller; get wraps that
        // exception in ExecutionException and throws TimeoutException after 10 seconds.
        CompletableFuture<T> result = new CompletableFuture<>();
        Thread thread = new Thread( () -> {
            try {
                result.complete( task.call() );
            } catch( Throwable th ) {
                result.completeExceptionally( th );
            }
        } );
        thread.start();
        return result.get( 10, TimeUnit.SECONDS );
    }

    /** Runs the task in a pool thread of the session. */
    public static <T> T in( RunnableSession<?> session, Callable<T> task ) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Starts the task as a main thread of the session; the task returns null because its
        // result travels through the future.
        ThreadPool.DEFAULT.startMainThread( () -> {
            try {
                result.complete( task.call() );
            } catch( Throwable th ) {
                result.completeExceptionally( th );
            }
            return null;
        }, session, null );
        return result.get( 10, TimeUnit.SECONDS );
    }

    @Test
    void threadUtils() throws Exception {
        try( ThreadUtils.Lock lock = ThreadUtils.getLock( "k1" ) ) {
            // The holder of k1 may lock it again, and tryLock then returns the same lock object.
            try( ThreadUtils.Lock again = ThreadUtils.tryLock( "k1" ) ) { // the same thread may lock again
                assertSame( lock, again );
            }
            // While this thread holds k1, another thread gets null for it, but it can still lock a
            // free key such as k2.
            assertNull( other( () -> ThreadUtils.tryLock( "k1" ) ) ); // another thread must not get it
            assertTrue( other( () -> {
                try( ThreadUtils.Lock l2 = ThreadUtils.tryLock( "k2" ) ) {
                    return l2 != null;
                }
            } ) );
        }
        // After the outer try block has closed the lock, another thread can take k1.
        assertTrue( other( () -> {
            try( ThreadUtils.Lock l1 = ThreadUtils.tryLock( "k1" ) ) {
                return l1 != null;
            }
        } ) );

        // The same name gives the same semaphore while it is open; each close releases one of the
        // two gets.
        ThreadUtils.Semaphore s1 = ThreadUtils.getSemaphore( "s" );
        ThreadUtils.Semaphore s2 = ThreadUtils.getSemaphore( "s" );
        assertSame( s1, s2 );
        s1.close();
        assertSame( s2, ThreadUtils.getSemaphore( "s" ) );
        s2.close();
        s2.close();
        assertNotSame( s2, ThreadUtils.getSemaphore( "s" ) ); // released by all: a new one

        CountDownLatch started = new CountDownLatch( 1 );
        Thread sleeper = new Thread( () -> {
            started.countDown();
            try {
                Thread.sleep( 60000 );
            } catch( InterruptedException e ) {
                // ends the thread
            }
        }, "sleeper" );
        sleeper.start();
        started.await();
        // The sleeper is interrupted, and stopThread returns true once it has ended.
        assertTrue( ThreadUtils.stopThread( sleeper ) );
        assertFalse( sleeper.isAlive() );
        assertFalse( ThreadUtils.stopThread( Thread.currentThread() ) ); // can not wait for itself
        assertFalse( ThreadUtils.stopThread( null ) );

        // checkInterruption throws while the interrupt flag is set; Thread.interrupted clears the
        // flag, so the next call passes.
        Thread.currentThread().interrupt();
        assertThrows( InterruptedException.class, ThreadUtils::checkInterruption );
        Thread.interrupted();
        ThreadUtils.checkInterruption();

        StringWriter dump = new StringWriter();
        // The dump writes each thread name in quotes, so the current thread's name appears there.
        ThreadUtils.threadDump( dump );
        assertTrue( dump.toString().contains( "\"" + Thread.currentThread().getName() + "\"" ) );
        assertFalse( ThreadUtils.isGuiThread() );
    }

    @Test
    void sessionLocalValuesPerSession() throws Exception {
        SessionLocal<String> local = new SessionLocal<>();
        local.set( "main" );
        BaseRunnableSession s1 = new BaseRunnableSession(); // starts with the values of the creating thread
        BaseRunnableSession s2 = new BaseRunnableSession();
        // Session s1 starts with main, the value of the thread that created it.
        assertEquals( "main", in( s1, local::get ) );
        in( s1, () -> {
            local.set( "s1" );
            return null;
        } );
        assertEquals( "s1", in( s1, local::get ) ); // every thread of the session sees it
        assertEquals( "main", in( s2, local::get ) );
        assertEquals( "main", local.get() );
        assertNull( other( local::get ) ); // a thread without session has its own value

        // a sub thread belongs to the sessions of the thread that starts it
        assertEquals( List.of( s2, s1 ), in( s1, () -> {
            CompletableFuture<Object> parents = new CompletableFuture<>();
            // A sub thread started from a thread of s1 with s2 lists s2 and then s1 as its parent
            // sessions.
            ThreadPool.DEFAULT.startSubThread( () -> parents.complete( ThreadPool.DEFAULT.getParentSessionsForCurrentThread() ), s2 );
            return parents.get( 10, TimeUnit.SECONDS );
        } ) );

        // Removes the current thread from its sessions, so its value is gone while s1 still holds
        // s1.
        SessionLocal.allRemoveThreadFromSession();
        assertNull( local.get() );
        assertEquals( "s1", in( s1, local::get ) );
        // Clears the value in every thread, including the threads of the sessions.
        local.clearInAllThreads();
        assertNull( in( s1, local::get ) );
        assertNull( in( s2, local::get ) );
    }

    @Test
    void eventDispatcherDelivers() throws Exception {
        EventDispatcher<List<String>> dispatcher = new EventDispatcher<>();
        List<String> first = new CopyOnWriteArrayList<>(), second = new CopyOnWriteArrayList<>();
        dispatcher.registerListener( first );
        dispatcher.registerListener( List.of() ); // refuses each add: the error is logged, the others still get the event
        dispatcher.registerListener( second );
        SessionLocal<String> user = new SessionLocal<>();
        user.set( "alice" );
        for( int i = 0; i < 5; i++ ) {
            String event = "e" + i;
            // dispatchEvent may return before delivery, yet each listener sees the user value from
            // the moment the event was fired, because the firing thread's values go along with it.
            dispatcher.dispatchEvent( l -> l.add( event + ":" + user.get() ) );
        }
        user.set( "bob" );
        // Waits until every listener has the event; deliveries keep the order in which events were
        // fired.
        dispatcher.dispatchEventAndWait( l -> l.add( "last:" + user.get() ) );
        List<String> expected = List.of( "e0:alice", "e1:alice", "e2:alice", "e3:alice", "e4:alice", "last:bob" );
        assertEquals( expected, first );
        assertEquals( expected, second );

        dispatcher.unregisterListener( first );
        dispatcher.dispatchEventAndWait( l -> l.add( "after" ) );
        // first was unregistered, so it stays at six entries, while second gets after as its
        // seventh.
        assertEquals( 6, first.size() );
        assertEquals( "after", second.get( 6 ) );

        // without session the listeners do not see the values of the firing thread
        EventDispatcher<List<String>> noSession = new EventDispatcher<>( false );
        noSession.registerListener( first );
        noSession.dispatchEventAndWait( l -> l.add( "user:" + user.get() ) );
        // The listener runs without the firing thread's values, so the user reads null.
        assertEquals( "user:null", first.get( 6 ) );
        // Clears the value this thread set.
        user.set( null );
    }
}
