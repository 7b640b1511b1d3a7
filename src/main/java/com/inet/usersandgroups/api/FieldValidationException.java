package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;

/**
 * The exception indicating that a validation of a value of a user field has failed.
 */
@InternalApi
public class FieldValidationException extends IllegalArgumentException
{

    /**
     * Constructor for exception with given message.
     * 
     * @param message message
     */
    public FieldValidationException( String message )
    {
        // Being an IllegalArgumentException, it is unchecked and is also caught by handlers for
        // that type.
        super( message );
    }
}
