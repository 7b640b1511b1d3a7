package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;

/**
 * Thrown if reading or writing the persisted data of users or groups fails.
 */
@InternalApi
public class PersistenceException extends RuntimeException
{
    /**
     * @param message the reason of the failure
     */
    public PersistenceException( String message )
    {
        // Unchecked, so persistence methods need not declare it.
        super( message );
    }

    /**
     * @param cause the cause of the failure
     */
    public PersistenceException( Throwable cause )
    {
        super( cause );
    }
}
