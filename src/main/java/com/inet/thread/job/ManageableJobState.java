package com.inet.thread.job;

import com.inet.thread.job.manager.JobManager;

/**
 * The states a job passes through while the {@link JobManager} manages it.
 */
public enum ManageableJobState {
    /** the job was submitted and waits in the queue of the job manager */
    READY,
    /** the job waits for its execution */
    WAITING,
    /** a thread for the job was started, the job prepares itself */
    STARTING,
    /** the job is running */
    STARTED,
    /** the job was asked to pause and has not yet stopped */
    PAUSING,
    /** the job is paused and will be continued later */
    PAUSED,
    /** the job was asked to terminate and has not yet stopped */
    TERMINATING,
    /** the job was terminated before it was finished */
    TERMINATED,
    /** the job has finished with a result */
    FINISHED,
    /** the job has ended with an error */
    FAILED;
}
