package com.inet.thread.job.manager.queue;

import com.inet.thread.job.manager.ManageableJob;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The queue of the jobs that wait for their execution. Iterating over the queue returns the waiting jobs in the order
 * in which they will be executed.
 */
public interface ManageableJobQueue extends Iterable<ManageableJob<?, ?>> {

    /**
     * Adds a waiting job.
     *
     * @param job the job
     */
    void add( @Nonnull ManageableJob<?, ?> job );

    /**
     * Removes a job from the queue, for example because it was started.
     *
     * @param job the job
     * @return true if the job was in the queue
     */
    boolean remove( @Nonnull ManageableJob<?, ?> job );

    /**
     * Returns the count of waiting jobs.
     *
     * @return the size
     */
    int size();

    /**
     * Returns the job that should be executed next without removing it from the queue. Sub jobs are not returned,
     * the job manager starts them on behalf of their parent job.
     *
     * @return the next job or null if no job waits
     */
    @Nullable
    ManageableJob<?, ?> getNextWaitingJobToExecute();
}
