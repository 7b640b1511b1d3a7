package com.inet.thread.job;

import com.inet.id.GUID;
import com.inet.thread.job.manager.ManageableJob;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A snapshot of the information about a job of the job manager.
 */
public class JobInfo {

    private final String uuid;

    private final String name;

    private final String jobType;

    private final ManageableJobState state;

    private final GUID userAccountID;

    private final String clientIp;

    private final long submitDate;

    private final long startTime;

    private final int progress;

    private final int waitingPosition;

    /**
     * Stored as passed; this class neither copies nor wraps the map.
     */
    private final Map<Thread, StackTraceElement[]> stackTraces;

    private final Throwable error;

    private final TerminatedBy terminatedBy;

    /**
     * All values are read from the job once, here, so later changes of the job do not show in this
     * snapshot.
     */
    private JobInfo( ManageableJob<?, ?> job, Map<Thread, StackTraceElement[]> stackTraces, int waitingPosition, Throwable error )
    {
        this.uuid = job.uuid();
        this.name = job.job().name();
        this.jobType = job.job().jobType();
        this.state = job.manageableJobState();
        this.userAccountID = job.userAccountID();
        this.clientIp = job.getClientIp();
        this.submitDate = job.submitDate();
        // -1 stands for a job without a start time, as getStartTime documents.
        this.startTime = job.startTime().orElse( -1L ).longValue();
        this.progress = job.job().progress();
        this.waitingPosition = waitingPosition;
        this.stackTraces = stackTraces;
        this.error = error;
        this.terminatedBy = job.getTerminatedBy();
    }

    /**
     * Creates the information about a job that is done.
     *
     * @param job the job
     * @param error the error of a failed job or null
     * @return the information
     */
    @Nonnull
    public static JobInfo from( @Nonnull ManageableJob<?, ?> job, @Nullable Throwable error )
    {
        // A done job has no working threads and no queue position, so the map is empty and the
        // position is 0.
        return new JobInfo( job, Collections.emptyMap(), 0, error );
    }

    /**
     * Creates the information about a job that is managed currently.
     *
     * @param job the job
     * @param stackTraces the stack traces of the threads that work for the job
     * @param waitingPosition the position in the waiting queue, 0 if the job is not waiting
     * @return the information
     */
    @Nonnull
    public static JobInfo from( @Nonnull ManageableJob<?, ?> job, @Nonnull Map<Thread, StackTraceElement[]> stackTraces, int waitingPosition )
    {
        // Jobs that are still managed carry no error; only the other factory sets one.
        return new JobInfo( job, stackTraces, waitingPosition, null );
    }

    /**
     * Returns the unique id of the job.
     *
     * @return the uuid
     */
    public String getUuid()
    {
        return uuid;
    }

    /**
     * Returns the display name of the job.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the type of the job.
     *
     * @return the type
     */
    public String getJobType()
    {
        return jobType;
    }

    /**
     * Returns the state of the job at the moment of this snapshot.
     *
     * @return the state
     */
    public ManageableJobState getState()
    {
        return state;
    }

    /**
     * Returns the id of the user account that has submitted the job.
     *
     * @return the id or null if the job has no user
     */
    @Nullable
    public GUID getUserAccountID()
    {
        return userAccountID;
    }

    /**
     * Returns the address of the client where the job was created.
     *
     * @return the client ip
     */
    public String getClientIp()
    {
        return clientIp;
    }

    /**
     * Returns the moment the job was submitted.
     *
     * @return the time in milliseconds
     */
    public long getSubmitDate()
    {
        return submitDate;
    }

    /**
     * Returns the moment the job was started for the first time.
     *
     * @return the time in milliseconds or -1 if the job was not started yet
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * Returns the progress of the job.
     *
     * @return the progress
     */
    public int getProgress()
    {
        return progress;
    }

    /**
     * Returns the position of the job in the waiting queue.
     *
     * @return the position counted from 1, or 0 if the job is not waiting
     */
    public int getWaitingPosition()
    {
        return waitingPosition;
    }

    /**
     * Returns the stack traces of the threads that work for the job.
     *
     * @return the stack traces by thread
     */
    @Nonnull
    public Map<Thread, StackTraceElement[]> getStackTraces()
    {
        return stackTraces;
    }

    /**
     * Returns the error of a failed job.
     *
     * @return the error or null
     */
    @Nullable
    public Throwable getError()
    {
        return error;
    }

    /**
     * Returns the reason of the termination of a terminated job.
     *
     * @return the reason or null if the job was not terminated
     */
    @Nullable
    public TerminatedBy getTerminatedBy()
    {
        return terminatedBy;
    }
}
