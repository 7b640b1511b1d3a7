package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.groups.GroupType;

import javax.annotation.Nonnull;

/**
 * Assigns user group fields, given by their keys, to a group type. Groups store only the values of the fields assigned
 * to their type. Instances are registered as extension.
 */
@InternalApi
public class FieldAndGroupTypeAssociation
{
    private final GroupType groupType;

    private final String[] fieldKeys;

    /**
     * @param groupType the group type
     * @param fieldKeys the keys of the fields, see {@link Field#getKey()}; case insensitive like the keys of fields
     */
    public FieldAndGroupTypeAssociation( @Nonnull GroupType groupType, @Nonnull String... fieldKeys )
    {
        this.groupType = groupType;
        // The keys are copied into a new array, lower-cased with the default locale, so the
        // caller's array is not kept and comparisons ignore case.
        this.fieldKeys = new String[fieldKeys.length];
        for( int i = 0; i < fieldKeys.length; i++ )
        {
            this.fieldKeys[i] = fieldKeys[i].toLowerCase();
        }
    }

    /**
     * @return the group type
     */
    public GroupType getGroupType()
    {
        return groupType;
    }

    /**
     * @return the keys of the fields assigned to the group type
     */
    public String[] getFieldKeys()
    {
        // A clone is returned, so callers cannot change the stored keys.
        return fieldKeys.clone();
    }
}
