package com.inet.thread;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A session groups the threads that work for one task, for example a job and the threads it starts. All threads that
 * run in the session share its {@link SessionLocal} values.
 *
 * @param <S> the type of the session itself
 * @see ThreadPool
 */
@InternalApi
public interface RunnableSession<S extends RunnableSession<S>>
{

    /**
     * Returns the value of a session local in this session.
     *
     * @param <T> the type of the value
     * @param local the session local
     * @return the value or null if not set
     */
    @Nullable
    <T> T getSessionValue( @Nonnull SessionLocal<T> local );

    /**
     * Sets the value of a session local in this session.
     *
     * @param <T> the type of the value
     * @param local the session local
     * @param value the value, null removes it
     */
    <T> void setSessionValue( @Nonnull SessionLocal<T> local, @Nullable T value );
}
