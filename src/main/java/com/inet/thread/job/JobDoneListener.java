package com.inet.thread.job;

/**
 * Listener that is informed when a job has finished, failed or was terminated.
 */
public interface JobDoneListener {

    /**
     * Called when a job is done.
     *
     * @param info the information about the job
     */
    void jobDone( JobInfo info );
}
