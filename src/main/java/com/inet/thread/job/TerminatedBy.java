package com.inet.thread.job;

import javax.annotation.Nonnull;

/**
 * Describes who or what has caused the termination of a job.
 */
public class TerminatedBy {

    /**
     * The cause of a termination.
     */
    public static enum Type {
        /** an administrator has terminated the job in the job manager */
        ADMIN,
        /** the client that has submitted the job has cancelled it */
        CLIENT,
        /** the job made no progress within the configured timeout */
        TIMEOUT
    }

    /**
     * The factory methods always return one of these three instances, so reasons of the same type
     * are the same object and == compares them.
     */
    private static final TerminatedBy ADMIN = new TerminatedBy( Type.ADMIN );

    private static final TerminatedBy CLIENT = new TerminatedBy( Type.CLIENT );

    private static final TerminatedBy TIMEOUT = new TerminatedBy( Type.TIMEOUT );

    private final Type type;

    /**
     * Private so that no instances other than the three constants exist.
     */
    private TerminatedBy( @Nonnull Type type )
    {
        this.type = type;
    }

    /**
     * Returns the termination by an administrator.
     *
     * @return the termination reason
     */
    @Nonnull
    public static TerminatedBy byAdmin()
    {
        return ADMIN;
    }

    /**
     * Returns the termination by the client that has submitted the job.
     *
     * @return the termination reason
     */
    @Nonnull
    public static TerminatedBy byClient()
    {
        return CLIENT;
    }

    /**
     * Returns the termination because the job made no progress in time.
     *
     * @return the termination reason
     */
    @Nonnull
    public static TerminatedBy byTimeout()
    {
        return TIMEOUT;
    }

    /**
     * Returns the cause of the termination.
     *
     * @return the type
     */
    @Nonnull
    public Type getType()
    {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Only the enum name, for example "ADMIN".
        return type.toString();
    }
}
