package com.inet.thread;

import com.inet.annotations.InternalApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A session that starts with the {@link SessionLocal} values of the thread that creates it, for example the user
 * account of the request that submits a job. Later changes are not shared between the creating thread and the session.
 */
@InternalApi
public class BaseRunnableSession implements RunnableSession<BaseRunnableSession>
{
    /**
     * Shared by all threads of the session. ConcurrentHashMap rejects null values, so
     * setSessionValue removes the key for null instead.
     */
    private final Map<SessionLocal<?>, Object> values = new ConcurrentHashMap<>();

    /**
     * Creates a session with a copy of the session local values of the current thread.
     */
    public BaseRunnableSession()
    {
        // A one-time copy; later changes in the creating thread are not seen here.
        SessionLocal.copyCurrentValues( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    @SuppressWarnings( "unchecked" )
    public <T> T getSessionValue( @Nonnull SessionLocal<T> local )
    {
        return (T)values.get( local );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> void setSessionValue( @Nonnull SessionLocal<T> local, @Nullable T value )
    {
        if( value == null )
        {
            values.remove( local );
        }
        else
        {
            values.put( local, value );
        }
    }
}
