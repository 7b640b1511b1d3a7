package com.inet.thread.job.manager;

import com.inet.thread.job.PausableJob;

/**
 * A managed job whose underlying job can be paused by the {@link JobManager}.
 *
 * @param <RT> the return type of the underlying job
 */
public class PausableManageableJob<RT> extends ManageableJob<RT, PausableJob<RT>> {

    /**
     * Creates the managed job.
     *
     * @param job the pausable job
     * @param defaultWeight the weight of the job between 0 and 1000
     */
    PausableManageableJob( PausableJob<RT> job, int defaultWeight )
    {
        // Package-private, so only classes of the job manager package can create managed jobs.
        super( job, defaultWeight );
    }
}
