package com.inet.thread.job;

/**
 * Receives the progress of a running {@link Job}. Every update also marks the job as alive for the job observer.
 */
public interface JobProgressUpdater {

    /**
     * Sets the current progress of the job.
     *
     * @param progress the progress in percent
     */
    void updateProgress( int progress );
}
