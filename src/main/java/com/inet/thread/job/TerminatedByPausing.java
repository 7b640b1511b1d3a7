package com.inet.thread.job;

/**
 * Thrown by the call method of a {@link PausableJob} that stops its work because {@link PausableJob#pause()} was
 * called. The job is continued with a new call later.
 */
public class TerminatedByPausing extends RuntimeException {

    /**
     * Creates the exception.
     */
    public TerminatedByPausing()
    {
        // Unchecked, so a call method can throw it without declaring it; the job runner catches it
        // apart from other errors.
        super( "The job was stopped to pause it." );
    }
}
