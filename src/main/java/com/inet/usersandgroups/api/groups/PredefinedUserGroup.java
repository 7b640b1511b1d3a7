package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * A user group that must always exist. Instances are registered as extension; the {@link UserGroupManager} creates the
 * group with the fixed ID on start if it is missing. The type of the group must be registered as {@link GroupTypeDef}.
 */
@InternalApi
public abstract class PredefinedUserGroup
{
    private final GUID guid;

    private final String name;

    private final GroupType type;

    /**
     * @param guid the fixed ID of the group
     * @param name the name of the group
     * @param type the type of the group
     */
    public PredefinedUserGroup( @Nonnull GUID guid, @Nonnull String name, @Nonnull GroupType type )
    {
        this.guid = guid;
        this.name = name;
        this.type = type;
    }

    /**
     * @return the fixed ID of the group
     */
    public GUID getGuid()
    {
        return guid;
    }

    /**
     * @return the name of the group
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the type of the group
     */
    public GroupType getType()
    {
        return type;
    }

    /**
     * @return the key of the group built from its name and type
     */
    public UserGroupKey getGroupKey()
    {
        // The key uses the internal name given to the constructor, not the display name.
        return UserGroupKey.of( name, type );
    }

    /**
     * The data with which the group is created. By default no field values.
     *
     * @return the initial data of the group
     */
    public MutableUserGroupData getInitialData()
    {
        // A new empty instance is returned on every call, so filling it does not affect later
        // calls. Subclasses override this to create the group with field values.
        return new MutableUserGroupData();
    }

    /**
     * @return the name of the group shown to users
     */
    public abstract String getDisplayName();
}
