/*
 * Tests the job manager on a server limited to two concurrent tasks, using jobs that block on a
 * latch until the test releases them, so the test decides which jobs run and which wait. TestJob
 * records every state change it is told about and the reason it was terminated. waitFor polls a
 * condition, and state and waiting read the job infos that the manager reports. The tests cover
 * the limit of running jobs, the queue order, termination of running and waiting jobs, a job that
 * fails in prepare, the turn order across users, and pausing a pausable job on low memory and
 * resuming it later.
 */
package com.inet.thread.job.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.TestServer;
import com.inet.id.GUID;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.job.AlreadyFinishedException;
import com.inet.thread.job.Job;
import com.inet.thread.job.JobInfo;
import com.inet.thread.job.ManageableJobState;
import com.inet.thread.job.PausableJob;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.TerminatedByPausing;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The job manager runs, queues, pauses and terminates jobs and reports their states.
 */
public class JobManagerTest {

    @BeforeAll
    static void start() throws Exception {
        // The properties go to the test server before any test asks for the manager; the limit of
        // two running jobs is what the queue assertions below depend on.
        Properties props = new Properties();
        props.setProperty( "job.concurrenttasks", "2" );
        props.setProperty( "job.timeuntilnextjobpaused", "0" );
        TestServer.start( props );
    }

    /** A job that runs until it is released or terminated and records its states. */
    static class TestJob implements Job<String> {
        final String name;
        final RunnableSession<?> session = new BaseRunnableSession();
        /**
         * call blocks on this latch, and a count down by the test or by terminate lets call
         * return.
         */
        final CountDownLatch release = new CountDownLatch( 1 );
        /**
         * Copy-on-write because the manager's threads add states while the test thread reads the
         * list.
         */
        final List<ManageableJobState> states = new CopyOnWriteArrayList<>();
        /**
         * Written on a manager thread and read by the test thread, hence volatile.
         */
        volatile TerminatedBy terminatedBy;
        /**
         * Set on the job's thread and polled by waitFor on the test thread.
         */
        volatile boolean called;

        TestJob( String name ) {
            this.name = name;
        }

        @Override
        public String call() throws Exception {
            called = true;
            // Blocks until released, then returns e.g. "job1 done" for the name "job1".
            release.await();
            return name + " done";
        }

        @Override
        public void terminate( TerminatedBy reason ) {
            // Keeps the reason for the assertions and releases the latch, so a running call ends
            // instead of blocking for good.
            terminatedBy = reason;
            release.countDown();
        }

        @Override
        public void jobStateChanged( ManageableJobState jobState, int position ) {
            // Adds a state only when it differs from the last one, so a state reported twice in a
            // row is kept once and the lists compared in the tests stay exact.
            if( states.isEmpty() || states.get( states.size() - 1 ) != jobState ) {
                states.add( jobState );
            }
        }

        @Override
        public RunnableSession getSession() {
            return session;
        }

        @Override
        public int estimatedMemory() {
            return 0;
        }

        @Override
        public long memorySize() {
            return 0;
        }

        @Override
        public long swapSize() {
            return 0;
        }

        @Override
        public long objectHandles() {
            return 0;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String jobType() {
            return "test";
        }
    }

    static void waitFor( BooleanSupplier condition ) throws InterruptedException {
        // Fails with "timed out" after 20 seconds and otherwise checks again every 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while( !condition.getAsBoolean() ) {
            assertTrue( System.currentTimeMillis() < end, "timed out" );
            Thread.sleep( 10 );
        }
    }

    static ManageableJobState state( JobManager manager, String uuid ) {
        // Returns null once the manager no longer lists the job.
        return manager.informationAboutJobs().stream().filter( i -> i.getUuid().equals( uuid ) ).map( JobInfo::getState ).findFirst().orElse( null );
    }

    /** The names of the waiting jobs in the order of their execution. */
    static List<String> waiting( JobManager manager ) {
        // Only jobs with a waiting position above zero are queued; running jobs are left out, and
        // the order is the order in which the manager lists its jobs.
        return manager.informationAboutJobs().stream().filter( i -> i.getWaitingPosition() > 0 ).map( JobInfo::getName ).collect( Collectors.toList() );
    }

    @Test
    void runsUpToTheLimitQueuesTheRestAndTerminates() throws Exception {
        JobManager manager = JobManager.instance();
        List<JobInfo> done = new CopyOnWriteArrayList<>();
        // Collects the info of each job that ends, whether finished or terminated, for the count
        // at the end.
        manager.addJobDoneListener( done::add );
        List<TestJob> jobs = new ArrayList<>();
        List<JobManager.JobSubmitData<String>> submitted = new ArrayList<>();
        for( int i = 1; i <= 5; i++ ) {
            jobs.add( new TestJob( "job" + i ) );
            submitted.add( manager.submitManagedJob( jobs.get( i - 1 ) ) );
        }
        // job1 and job2 take the two slots.
        waitFor( () -> jobs.get( 0 ).called && jobs.get( 1 ).called );
        // The other three wait in the order they were submitted.
        assertEquals( List.of( "job3", "job4", "job5" ), waiting( manager ) );
        assertFalse( jobs.get( 2 ).called );

        // Releasing job1 frees a slot, and the first waiting job, job3, starts in it.
        jobs.get( 0 ).release.countDown();
        assertEquals( "job1 done", submitted.get( 0 ).getFuture().get( 10, TimeUnit.SECONDS ) );
        waitFor( () -> jobs.get( 2 ).called );
        assertEquals( List.of( "job4", "job5" ), waiting( manager ) );

        // Terminates the running job3, the waiting job5 and an unknown id, which must not throw.
        manager.terminateJob( submitted.get( 2 ).getUuid() ); // running
        manager.terminateJob( submitted.get( 4 ).getUuid() ); // waiting
        manager.terminateJob( "no such job" );
        // Indices 2 and 4 are job3 and job5: both futures end cancelled, and the reason passed to
        // terminate is ADMIN.
        for( int i : new int[] { 2, 4 } ) {
            CompletableFuture<String> future = submitted.get( i ).getFuture();
            assertThrows( CancellationException.class, () -> future.get( 10, TimeUnit.SECONDS ) );
            assertEquals( TerminatedBy.Type.ADMIN, jobs.get( i ).terminatedBy.getType() );
        }
        // job5 was terminated while it waited, so its call never ran.
        assertFalse( jobs.get( 4 ).called );
        // job4 takes the slot that job3 freed.
        waitFor( () -> jobs.get( 3 ).called );
        jobs.get( 1 ).release.countDown();
        jobs.get( 3 ).release.countDown();
        assertEquals( "job4 done", submitted.get( 3 ).getFuture().get( 10, TimeUnit.SECONDS ) );
        assertEquals( "job2 done", submitted.get( 1 ).getFuture().get( 10, TimeUnit.SECONDS ) );

        // job1 started at once, so it has no READY state; job4 waited first, so READY comes before
        // STARTING.
        waitFor( () -> jobs.get( 0 ).states.contains( ManageableJobState.FINISHED ) && jobs.get( 3 ).states.contains( ManageableJobState.FINISHED ) );
        assertEquals( List.of( ManageableJobState.STARTING, ManageableJobState.STARTED, ManageableJobState.FINISHED ), jobs.get( 0 ).states );
        assertEquals( List.of( ManageableJobState.READY, ManageableJobState.STARTING, ManageableJobState.STARTED, ManageableJobState.FINISHED ),
                      jobs.get( 3 ).states );
        // All five jobs report to the done listener, the two terminated ones included.
        waitFor( () -> done.stream().filter( i -> i.getName().startsWith( "job" ) ).count() == 5 );
        assertEquals( List.of( "job3:TERMINATED", "job5:TERMINATED" ), done.stream().filter( i -> i.getName().matches( "job[35]" ) )
                      .map( i -> i.getName() + ":" + i.getState() ).sorted().collect( Collectors.toList() ) );
        // Once every job has ended, the manager lists no jobs.
        assertTrue( manager.informationAboutJobs().isEmpty() );

        // a job that fails while it prepares
        TestJob failing = new TestJob( "failing" ) {
            @Override
            public void prepare() throws Exception {
                throw new IllegalStateException( "no input" );
            }
        };
        // An exception from prepare completes the future exceptionally: get wraps it in an
        // ExecutionException whose cause keeps the message.
        ExecutionException error = assertThrows( ExecutionException.class, () -> manager.submitJob( failing ).get( 10, TimeUnit.SECONDS ) );
        assertEquals( "no input", error.getCause().getMessage() );
        // The job failed in prepare, so its call was never invoked.
        assertFalse( failing.called );
        assertThrows( IllegalArgumentException.class, () -> manager.addJobDoneListener( null ) );
    }

    @Test
    void takesOneJobPerUserInTurn() throws Exception {
        JobManager manager = JobManager.instance();
        // Three users: x submits four jobs, then y, z and y again submit one each.
        GUID x = GUID.generateNew(), y = GUID.generateNew(), z = GUID.generateNew();
        List<TestJob> jobs = new ArrayList<>();
        List<CompletableFuture<String>> futures = new ArrayList<>();
        Object[][] plan = { { x, "x1" }, { x, "x2" }, { x, "x3" }, { x, "x4" }, { y, "y1" }, { z, "z1" }, { y, "y2" } };
        for( Object[] step : plan ) {
            // The scope makes each job belong to the account of its step's user while the job is
            // created and submitted.
            try( UserAccountScope scope = UserAccountScope.create( (GUID)step[0] ) ) {
                TestJob job = new TestJob( (String)step[1] ); // its session belongs to the user
                jobs.add( job );
                futures.add( manager.submitJob( job ) );
            }
        }
        // x1 and x2 fill both slots.
        waitFor( () -> jobs.get( 0 ).called && jobs.get( 1 ).called );
        // x has two running jobs, so y and z come first; y's second job waits for z's turn
        assertEquals( List.of( "y1", "z1", "y2", "x3", "x4" ), waiting( manager ) );
        // Releasing x1 frees a slot, which goes to y1 as the first waiting job.
        jobs.get( 0 ).release.countDown();
        waitFor( () -> jobs.get( 4 ).called );
        // With y1 running, the turn moves on to z, then x, then y, then x again, which gives z1,
        // x3, y2, x4.
        assertEquals( List.of( "z1", "x3", "y2", "x4" ), waiting( manager ) );
        // Releasing every latch lets the remaining jobs run through the two slots.
        jobs.forEach( j -> j.release.countDown() );
        for( CompletableFuture<String> f : futures ) {
            // Each future must complete; get throws if a job failed or took more than 10 seconds.
            f.get( 10, TimeUnit.SECONDS );
        }
    }

    /** A pausable job: it counts steps, a pause ends the call, the next call continues with the next step. */
    static class CountingJob extends TestJob implements PausableJob<String> {
        /**
         * Set by pause and cleared by call when it sees the request.
         */
        volatile boolean pauseRequested;
        /**
         * Each new step is numbered size plus one, so a call that resumes after steps 1 to 5 adds
         * 6 next and no number repeats.
         */
        final List<Integer> steps = new CopyOnWriteArrayList<>();
        /**
         * A latch of one: only the first end of call counts it down, so after that pause no longer
         * waits.
         */
        final CountDownLatch callEnded = new CountDownLatch( 1 );
        /**
         * Decides how a pause ends the call: with a result when true, or with TerminatedByPausing
         * when false.
         */
        final boolean finishOnPause;

        CountingJob( String name, boolean finishOnPause ) {
            super( name );
            this.finishOnPause = finishOnPause;
        }

        @Override
        public String call() throws Exception {
            try {
                // Runs until released and at least three steps are done, so a release that comes
                // early still gives steps 1, 2 and 3.
                while( release.getCount() > 0 || steps.size() < 3 ) {
                    if( pauseRequested ) {
                        pauseRequested = false;
                        if( !finishOnPause ) {
                            // Ends this call without a result so that the manager can call the job
                            // again later.
                            throw new TerminatedByPausing();
                        }
                        // The job ends with this result instead of pausing.
                        return name + " finished early";
                    }
                    steps.add( steps.size() + 1 );
                    Thread.sleep( 5 );
                }
                return name + " " + steps;
            } finally {
                // In finally, so pause is woken whether call returns, throws TerminatedByPausing
                // or fails.
                callEnded.countDown();
            }
        }

        @Override
        public void pause() throws Exception {
            // Asks the running call to stop and waits until it has ended, so the pause completes
            // only after the call has left its loop.
            pauseRequested = true;
            callEnded.await();
            if( finishOnPause ) {
                // Tells the manager that the job finished with a result instead of pausing.
                throw new AlreadyFinishedException();
            }
        }
    }

    @Test
    void pausesOnLowMemoryAndResumes() throws Exception {
        // One-element arrays, because the anonymous class below can only use effectively final
        // locals but must still write the listener and read a memory state that changes.
        MemoryObserverListener[] listener = new MemoryObserverListener[1];
        MemoryObsFinalizer.MemoryState[] memory = { MemoryObsFinalizer.MemoryState.GOOD };
        // A manager of its own whose memory observer reports the test's memory state and hands
        // over the listener, so the test can fire low and good memory events directly.
        JobManager manager = new JobManager() {
            @Override
            MemoryObsFinalizer createMemoryObserver( MemoryObserverListener memoryChecker ) {
                listener[0] = memoryChecker;
                return new MemoryObsFinalizer( memoryChecker ) {
                    @Override
                    public MemoryState memoryState() {
                        return memory[0];
                    }
                };
            }
        };
        TestJob other = new TestJob( "other" );
        // other holds a slot the whole time the counting job is paused.
        CompletableFuture<String> otherResult = manager.submitJob( other );
        CountingJob counting = new CountingJob( "counting", false );
        CompletableFuture<String> result = manager.submitJob( counting );
        // Waits until counting has started and done more than two steps, so a pause cuts into
        // running work.
        waitFor( () -> counting.steps.size() > 2 && counting.states.contains( ManageableJobState.STARTED ) );

        memory[0] = MemoryObsFinalizer.MemoryState.LOW;
        listener[0].onLowMemory(); // the last started pausable job is paused
        waitFor( () -> counting.states.contains( ManageableJobState.PAUSED ) );
        // No step may be added while the job is paused, checked over 100 ms.
        int stepsAtPause = counting.steps.size();
        Thread.sleep( 100 );
        assertEquals( stepsAtPause, counting.steps.size() );
        // A paused job has not ended, so its future is still open.
        assertFalse( result.isDone() );

        memory[0] = MemoryObsFinalizer.MemoryState.GOOD;
        listener[0].onGoodMemory();
        // The counting job may finish once it runs again, and other may end at once.
        counting.release.countDown();
        other.release.countDown(); // frees the weight of the running job, the paused job continues
        assertEquals( "other done", otherResult.get( 10, TimeUnit.SECONDS ) );
        String counted = result.get( 10, TimeUnit.SECONDS );
        // Steps continue from the size of the list, so if the pause came after step 7 the resumed
        // call adds 8, and the result begins "counting [1, 2, 3".
        assertTrue( counted.startsWith( "counting [1, 2, 3" ), counted ); // no step lost or repeated by the pause
        waitFor( () -> counting.states.contains( ManageableJobState.FINISHED ) );
        // After the pause the job runs again from STARTING, and it finishes only at the end of the
        // second call.
        assertEquals( List.of( ManageableJobState.STARTING, ManageableJobState.STARTED, ManageableJobState.PAUSING, ManageableJobState.PAUSED,
                               ManageableJobState.STARTING, ManageableJobState.STARTED, ManageableJobState.FINISHED ), counting.states );

        // a job that has finished its work while it should pause is finished with its result
        TestJob blocker = new TestJob( "blocker" );
        CompletableFuture<String> blockerResult = manager.submitJob( blocker );
        // finishOnPause is true, so this job returns a result when asked to pause.
        CountingJob early = new CountingJob( "early", true );
        CompletableFuture<String> earlyResult = manager.submitJob( early );
        waitFor( () -> early.states.contains( ManageableJobState.STARTED ) && !early.steps.isEmpty() );
        // Call returns "early finished early" and pause throws AlreadyFinishedException; the
        // manager is expected to deliver that result and end with FINISHED.
        listener[0].onLowMemory();
        assertEquals( "early finished early", earlyResult.get( 10, TimeUnit.SECONDS ) );
        waitFor( () -> early.states.get( early.states.size() - 1 ) == ManageableJobState.FINISHED );
        // Releases the last job of this manager so that its future completes.
        blocker.release.countDown();
        blockerResult.get( 10, TimeUnit.SECONDS );
    }
}
