package com.inet.thread.job;

/**
 * A job that the job manager can pause while it runs, for example if the memory becomes low. A paused job is called
 * again later and continues its work.
 *
 * @param <T> the result of the execute method
 */
public interface PausableJob<T> extends Job<T> {

    /**
     * Pauses the job. This method is called in another thread than the running call method. The job saves its state
     * and lets its call method end with a {@link TerminatedByPausing}; the next call continues the work. This method
     * returns when the job is paused.
     *
     * @throws AlreadyFinishedException if the call method has already finished its work
     * @throws Exception if the job can not be paused
     */
    void pause() throws Exception;
}
