/*
 * Tests the job observer on a server with three concurrent tasks and a job timeout and a hard-kill
 * timeout of one second each. A job that blocks without reporting progress is terminated with
 * reason TIMEOUT, a job that keeps reporting progress goes on running, and a job whose terminate
 * blocks ends cancelled, with both its call and its terminate interrupted. observeUntil polls a
 * condition and meanwhile interrupts the thread named JobObserver to wake it for its next check.
 * At the end the timeout is set to zero, and a blocked job is then expected to stay untouched.
 */
package com.inet.thread.job.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.inet.TestServer;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.thread.job.ManageableJobState;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.manager.JobManagerTest.TestJob;

/**
 * The job observer terminates a job that makes no progress within the job timeout and hard-kills a job that does not
 * end within the hard-kill timeout after its termination.
 */
public class JobObserverTest {

    /** Waits for the condition and wakes the observer for its next check meanwhile. */
    static void observeUntil( BooleanSupplier condition ) throws InterruptedException {
        // Fails with "timed out" after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while( !condition.getAsBoolean() ) {
            assertTrue( System.currentTimeMillis() < end, "timed out" );
            // Looks up the JobObserver thread by name among all live threads and interrupts it
            // every 250 ms.
            Thread.getAllStackTraces().keySet().stream().filter( t -> t.getName().equals( "JobObserver" ) ).forEach( Thread::interrupt );
            Thread.sleep( 250 );
        }
    }

    @Test
    void terminatesStalledJobsAndHardKillsStuckOnes() throws Exception {
        Properties props = new Properties();
        props.setProperty( "job.concurrenttasks", "3" );
        props.setProperty( "job.timeout", "1" );
        props.setProperty( "job.timeout.hardkill", "1" );
        // This test starts the server with its own settings before it takes the shared manager
        // instance.
        TestServer.start( props );
        JobManager manager = JobManager.instance();

        TestJob stalled = new TestJob( "stalled" );
        CompletableFuture<String> stalledResult = manager.submitJob( stalled );
        TestJob busy = new TestJob( "busy" ) { // reports its progress, so it may run longer than the timeout
            @Override
            public String call() throws Exception {
                called = true;
                // await returns false while the latch is still closed, so progress is reported
                // every 100 ms with values that run from 0 to 99 and start over.
                for( int i = 0; !release.await( 100, TimeUnit.MILLISECONDS ); i++ ) {
                    getProgressUpdater().updateProgress( i % 100 );
                }
                return "busy done";
            }
        };
        CompletableFuture<String> busyResult = manager.submitJob( busy );
        // Slot 0 is set when the call is interrupted, slot 1 when the sleep in terminate is
        // interrupted; the test expects both after the hard kill.
        boolean[] interrupted = new boolean[2];
        TestJob stuck = new TestJob( "stuck" ) { // ignores its termination
            @Override
            public String call() throws Exception {
                try {
                    return super.call();
                } catch( InterruptedException e ) {
                    interrupted[0] = true;
                    throw e;
                }
            }

            @Override
            public void terminate( TerminatedBy reason ) {
                terminatedBy = reason;
                try {
                    // Blocks terminate for up to a minute without releasing the latch, so the call
                    // keeps waiting after termination.
                    Thread.sleep( 60000 );
                } catch( InterruptedException e ) {
                    interrupted[1] = true;
                }
            }
        };
        CompletableFuture<String> stuckResult = manager.submitJob( stuck );

        // Both stalled jobs time out; stalled ends quickly, while stuck stays in TERMINATING
        // because its terminate blocks.
        observeUntil( () -> stalledResult.isDone() && stuck.states.contains( ManageableJobState.TERMINATING ) );
        assertThrows( CancellationException.class, stalledResult::get );
        assertEquals( TerminatedBy.Type.TIMEOUT, stalled.terminatedBy.getType() );
        assertEquals( TerminatedBy.Type.TIMEOUT, stuck.terminatedBy.getType() );
        // busy reported progress, so it was not terminated.
        assertFalse( busyResult.isDone() );

        observeUntil( stuckResult::isDone ); // hard-killed one check later than the hard-kill timeout
        assertThrows( CancellationException.class, stuckResult::get );
        // The hard kill interrupted both the blocked call and the blocked terminate.
        assertTrue( interrupted[0] && interrupted[1] );
        observeUntil( () -> stuck.states.get( stuck.states.size() - 1 ) == ManageableJobState.TERMINATED );
        assertFalse( busyResult.isDone() );

        // a timeout below 1 second switches the observer off
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.JOB_TIMEOUT, "0" );
        TestJob unobserved = new TestJob( "unobserved" );
        CompletableFuture<String> unobservedResult = manager.submitJob( unobserved );
        // Observes for 2.5 seconds, well past the former one-second timeout, and expects no
        // termination.
        long until = System.currentTimeMillis() + 2500;
        observeUntil( () -> System.currentTimeMillis() > until );
        assertNull( unobserved.terminatedBy );
        unobserved.release.countDown();
        // Releases the last two jobs so that both return their results.
        busy.release.countDown();
        assertEquals( "unobserved done", unobservedResult.get( 10, TimeUnit.SECONDS ) );
        assertEquals( "busy done", busyResult.get( 10, TimeUnit.SECONDS ) );
    }
}
