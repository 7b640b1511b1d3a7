/*
 * Watches running jobs from one background daemon thread that wakes once a minute. A job with no
 * progress for longer than the configured timeout is terminated by timeout, and a job that stays
 * TERMINATING longer than the hard-kill timeout is hard-killed once. terminatingJobs records when
 * each TERMINATING job was first seen and is read and written only by the observer thread.
 * shutdown ends the loop.
 */
package com.inet.thread.job.manager;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.thread.job.ManageableJobState;
import com.inet.thread.job.TerminatedBy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A check, if a job is running successfully.
 */
public class JobObserver {

    private static int checkInterval = 1000 * 60; // check every Minute

    private static final ConfigValue<Integer> jobTimeout = new ConfigValue<Integer>( ConfigKey.JOB_TIMEOUT );

    private static final ConfigValue<Integer> hardKillTimeout = new ConfigValue<Integer>( ConfigKey.JOB_TIMEOUT_HARDKILL );

    /**
     * A negative start time that cannot occur naturally, so it marks a record whose job has
     * already been hard-killed.
     */
    private static final int KILLED = -2; // marks a job that was already hard-killed

    private JobManager jobManager;

    private boolean stopped;

    private Map<String, TerminationRecord> terminatingJobs = new HashMap<>();

    private Thread observerThread;

    /**
     * New {@link JobObserver} object
     * 
     * @param jobManager The jobManager which creates this jobObserver
     */
    public JobObserver( JobManager jobManager )
    {
        this.jobManager = jobManager;
        // The thread starts from the constructor, so checks begin as soon as the observer exists.
        startThread();
    }

    private void startThread()
    {
        observerThread = new Thread( new Runnable() {

            @Override
            public void run()
            {
                while( true )
                {
                    try
                    {
                        // An interrupt only cuts the sleep short; the loop then checks stopped,
                        // which is how shutdown ends the thread promptly.
                        Thread.sleep( checkInterval );
                    }
                    catch( InterruptedException e )
                    {
                        // ignore
                    }
                    if( stopped )
                    {
                        break;
                    }

                    // Both timeouts are read on every pass, so config changes apply at the next
                    // check; a job timeout below 1 skips the whole pass, including hard kills and
                    // pruning.
                    int timeout = jobTimeout.get();
                    if( timeout < 1 )
                    {
                        continue;
                    }

                    long hardtimeout = hardKillTimeout.get().intValue();
                    List<ManageableJob<?, ?>> running = jobManager.copyRunningJobs();
                    for( ManageableJob<?, ?> rj : running )
                    {
                        TerminationRecord jobtimes = terminatingJobs.get( rj.uuid() );
                        if( jobtimes == null )
                        {
                            if( rj.is( ManageableJobState.TERMINATING ) )
                            {
                                // The record is created on the first pass that sees TERMINATING,
                                // so the hard-kill delay counts from that pass, not from when
                                // termination was requested.
                                terminatingJobs.put( rj.uuid(), new TerminationRecord() );
                            }
                            else
                            {
                                long pt = JobStore.get( rj.job() ).getLastProgressTimestamp();
                                // A timestamp of -1 or less is never overdue. Example: timeout
                                // 300, last progress 1,000,000 ms gives a deadline of 1,300,000
                                // ms, and the first check after that terminates the job.
                                if( pt > -1 && ((pt + (timeout * 1000L)) < System.currentTimeMillis()) )
                                {
                                    jobManager.terminateJobBy( rj.uuid(), TerminatedBy.byTimeout() );
                                    JobManager.LOGGER.error( String.format(
                                        "The Job \"%s\" will be terminated because it did not make any progress since %tc.",
                                        rj.job().name(), JobStore.get( rj.job() ).getLastProgressTimestamp() ) );
                                }
                            }
                        }
                        else // jobtimes != null
                        {
                            if( rj.is( ManageableJobState.TERMINATING ) )
                            {
                                // A hard timeout of 0 or less disables hard kills. The KILLED
                                // check is needed because -2 plus the delay is always in the past,
                                // so without it the job would be killed on every pass.
                                if( hardtimeout > 0 && ((jobtimes.startTime + (hardtimeout * 1000)) < System.currentTimeMillis())
                                    && jobtimes.startTime != KILLED )
                                {
                                    JobManager.LOGGER.error( String.format(
                                        "The Job \"%s\" will be hard-killed because it did not respond to termation since %tc.",
                                        rj.job().name(), jobtimes.startTime ) );
                                    // job must have been terminated before
                                    jobtimes.startTime = KILLED; // only kill the job once!
                                    rj.hardKill();
                                }
                            }
                            else
                            {
                                // A recorded job that is no longer TERMINATING is only warned
                                // about; its record stays until the job leaves the running list.
                                JobManager.LOGGER.warn(
                                    String.format( "[Observer] Job %s is %s", rj.job().name(), rj.manageableJobState() ) );
                            }
                        }
                    }

                    // remove entries of jobs which are no longer running
                    for( Iterator<String> it = terminatingJobs.keySet().iterator(); it.hasNext(); )
                    {
                        // Records are pruned against the same list used for the checks, so a job
                        // absent from it loses its hard-kill start time.
                        if( !containsJob( it.next(), running ) )
                        {
                            it.remove();
                        }
                    }
                }
            }
        }, "JobObserver" );
        // Daemon, so the observer does not keep the JVM alive.
        observerThread.setDaemon( true );
        observerThread.start();
    }

    /**
     * Test if the running jobs contain the job with the given uuid.
     * 
     * @param jobKey uuid of the job that is searched
     * @param running the running jobs
     * @return true, if there is a running job with the given uuid
     */
    private boolean containsJob( String jobKey, List<ManageableJob<?, ?>> running )
    {
        return running.stream().anyMatch( job -> job.uuid().equals( jobKey ) );
    }

    /**
     * Stop this checker
     */
    public void shutdown()
    {
        stopped = true;
        observerThread.interrupt();
    }

    private class TerminationRecord {

        private long startTime;

        TerminationRecord()
        {
            startTime = System.currentTimeMillis();
        }
    }
}
