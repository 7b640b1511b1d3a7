package com.inet.thread.job.manager;

import com.inet.thread.job.Job;
import com.inet.thread.job.JobProgressUpdater;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

/**
 * Holds the progress of the jobs that were submitted to the job manager. The entry of a job is dropped together with
 * the job.
 */
public class JobStore {

    /**
     * Weak keys let an entry disappear once its job is no longer strongly reachable. The
     * synchronized wrapper also makes computeIfAbsent in get atomic, so two threads asking for the
     * same job share one entry.
     */
    private static final Map<Job<?>, JobStore> STORES = Collections.synchronizedMap( new WeakHashMap<>() );

    private volatile int progress;

    /**
     * Stays -1 until the first call of setProgress.
     */
    private volatile long lastProgressTimestamp = -1;

    /**
     * Bound to this entry, so a job reports through the updater without knowing its JobStore.
     */
    private final JobProgressUpdater progressUpdater = this::setProgress;

    private JobStore()
    {
    }

    /**
     * Registers a job with a new entry without progress.
     *
     * @param job the job
     */
    static void add( @Nonnull Job<?> job )
    {
        // Replaces any existing entry, so a job that is added again loses the progress it reported
        // before.
        STORES.put( job, new JobStore() );
    }

    /**
     * Returns the entry of a job. A job that was not registered yet gets a new entry.
     *
     * @param job the job
     * @return the entry of the job
     */
    @Nonnull
    public static JobStore get( @Nonnull Job<?> job )
    {
        return STORES.computeIfAbsent( job, key -> new JobStore() );
    }

    private void setProgress( int progress )
    {
        // Both fields are volatile, so progress reported on the job's thread is visible to threads
        // that read it.
        this.progress = progress;
        this.lastProgressTimestamp = System.currentTimeMillis();
    }

    /**
     * Returns the last reported progress of the job.
     *
     * @return the progress
     */
    public int getProgress()
    {
        return progress;
    }

    /**
     * Returns the moment of the last progress update.
     *
     * @return the time in milliseconds or -1 if the job has not reported a progress yet
     */
    public long getLastProgressTimestamp()
    {
        return lastProgressTimestamp;
    }

    /**
     * Returns the updater that reports the progress of the job to this entry.
     *
     * @return the progress updater
     */
    @Nonnull
    public JobProgressUpdater getJobProgressUpdater()
    {
        return progressUpdater;
    }
}
