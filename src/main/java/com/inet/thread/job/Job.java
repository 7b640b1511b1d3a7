package com.inet.thread.job;

import com.inet.http.servlet.SessionStore;
import com.inet.thread.RunnableSession;
import com.inet.thread.job.manager.JobStore;

import java.util.concurrent.Callable;

/**
 * Definition of a Job
 * 
 * @param <T> the result of the execute method
 */
public interface Job<T> extends Callable<T> {

    /**
     * @return the session of this job
     */
    RunnableSession getSession();

    /**
     * This method should return the amount of memory that is needed for that job
     * @return the amount of memory that is needed for that job
     */
    int estimatedMemory();
    
    /**
     * Get the required java heap memory size of this job in bytes.
     * 
     * @return the size of the reserved memory space on the heap in bytes
     */
    long memorySize();

    /**
     * Get the required swap memory size of this job in bytes.
     * 
     * @return the size of the reserved memory space on the swap disc in bytes
     */
    long swapSize();

    /**
     * A {@link TerminatedBy} has been determined for this Job because the JobManager has terminated it during execution. Results of
     * the execution are to be ignored.
     * 
     * @param reason the terminatedBy value
     */
    void terminate( TerminatedBy reason );

    /**
     * This method should return a value which indicates the progress of this job
     * @return the progress of this job
     */
    default int progress()
    {
        // Progress is read from the JobStore entry for this instance, not from state held by the
        // job.
        return JobStore.get( this ).getProgress();
    }

    /**
     * This method should return a value for the proper handling of files
     * @return the number of object handles that is needed for that task
     */
    long objectHandles();

    /**
     * Return the name of this job which is displayed in the job manager.
     * @return the name of this job which is displayed in the job manager
     */
    String name();

    /**
     * This method will be called, if the state of the job has changed.
     * 
     * @param jobState the state
     * @param position the position in the waiting queue
     */
    default void jobStateChanged( ManageableJobState jobState, int position )
    {
        // nothing to do by default
    }

    /**
     * This method will be called in the startup of a job.
     * 
     * @throws Exception if the job can not be prepared
     */
    default void prepare() throws Exception
    {
        // nothing to do by default
    }

    /**
     * The address of the client, where the job was created.
     * 
     * @return the client ip
     */
    default String clientAddress()
    {
        // This is evaluated on whichever thread calls it. It reflects the client only while that
        // client's request is bound to the thread.
        return SessionStore.getRemoteAddr();
    }

    /**
     * The {@link JobProgressUpdater} allows informing the user about the progress of this {@link Job}.
     * 
     * @return the progress updater
     */
    default JobProgressUpdater getProgressUpdater()
    {
        // Like progress, the updater comes from the JobStore entry for this instance.
        return JobStore.get( this ).getJobProgressUpdater();
    }

    /**
     * The type of the job.
     * 
     * @return the type
     */
    String jobType();

}
