package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * Common checks for the validation of field values, see {@link Field#validate(Object)}.
 */
@InternalApi
public class BasicFieldValidation
{
    /**
     * Throws if the value is null.
     *
     * @param value the value to check
     * @throws FieldValidationException if the value is null
     */
    public static void throwIfNull( Object value )
    {
        // Call this before other checks such as throwIfLengthExceedsLimit, which expects a
        // non-null value.
        if( value == null )
        {
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.null" ) );
        }
    }

    /**
     * Throws if the value is longer than the limit.
     *
     * @param value the value to check, not null
     * @param limit the maximum number of characters
     * @throws FieldValidationException if the value is longer than the limit
     */
    public static void throwIfLengthExceedsLimit( String value, int limit )
    {
        // The limit is inclusive. With limit 5, "abcde" passes and "abcdef" throws. Length counts
        // UTF-16 chars.
        if( value.length() > limit )
        {
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.lengthexceedslimit", Integer.valueOf( limit ) ) );
        }
    }
}
