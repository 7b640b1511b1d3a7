package com.inet.usersandgroups.user;

import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Compares the data of a user account with new data for it, to decide whether an update must be stored and whether
 * the search index must be updated.
 */
public class UserDataDifferenceChecker
{
    /**
     * The result of a check.
     */
    public enum UserDataCheckResult
    {
        /** the new data contains no changed value */
        NO_DIFFERENCES,
        /** only values of fields without search tag have changed */
        DIFFERENT_NOT_INDEXED_DATA,
        /** at least one value of a field with search tag has changed */
        DIFFERENT_INDEXED_DATA
    }

    /**
     * Compares the values of the fields included in the new data with the values of the account.
     *
     * @param account the current state of the account
     * @param newData the new data, only the fields included in it are compared
     * @return the result of the comparison
     */
    @Nonnull
    public static UserDataCheckResult check( @Nonnull UserAccount account, @Nonnull MutableUserData newData )
    {
        UserDataCheckResult result = UserDataCheckResult.NO_DIFFERENCES;
        for( UserField<Object> field : newData.getIncludedFields() )
        {
            // Objects.equals counts two nulls as equal, so a field that is empty on both sides is
            // no change. A value present on one side only is a change.
            if( !Objects.equals( account.getValue( field ), newData.get( field ) ) )
            {
                if( field.getSearchTag() != null )
                {
                    // A changed indexed field is the strongest result, so the rest of the fields
                    // need not be compared.
                    return UserDataCheckResult.DIFFERENT_INDEXED_DATA;
                }
                // The loop does not return here because a later field with a search tag may still
                // raise the result to DIFFERENT_INDEXED_DATA.
                result = UserDataCheckResult.DIFFERENT_NOT_INDEXED_DATA;
            }
        }
        return result;
    }
}
