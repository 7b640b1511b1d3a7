package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * A parent group of a group in the memberships field, see {@link MemberEntry#setParents(java.util.ArrayList)}.
 */
@JsonData
public class MemberParent
{

    private GUID   guid;

    private String displayName;

    /**
     * Used only when reading from JSON; the public constructor needs both values.
     */
    @SuppressWarnings( "unused" )
    private MemberParent()
    {
        // empty default constructor
    }

    /**
     * Create a new entry
     *
     * @param guid the guid of the parent group
     * @param displayName the readable name of the parent group
     */
    public MemberParent( GUID guid, String displayName )
    {
        // Only the display name has a getter here.
        this.guid = guid;
        this.displayName = displayName;
    }

    /**
     * @return the readable name
     */
    public String getDisplayName()
    {
        return displayName;
    }
}
