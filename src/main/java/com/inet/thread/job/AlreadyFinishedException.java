package com.inet.thread.job;

/**
 * Thrown by {@link PausableJob#pause()} if the job can not be paused because its call method has already finished
 * the work.
 */
public class AlreadyFinishedException extends Exception {

    /**
     * Creates the exception.
     */
    public AlreadyFinishedException()
    {
        // The job manager treats this as a finished job.
        super( "The job has already finished." );
    }
}
