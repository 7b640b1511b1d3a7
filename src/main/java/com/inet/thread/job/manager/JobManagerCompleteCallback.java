package com.inet.thread.job.manager;

/**
 * Informs the {@link JobManager} when the future of a managed job was completed.
 *
 * @param <RT> the result type of the job
 */
public interface JobManagerCompleteCallback<RT> {

    /**
     * Called when the future of the job was completed, normally, exceptionally or by cancel.
     *
     * @param result the result or null
     * @param ex the error or null
     */
    void whenComplete( RT result, Throwable ex );
}
