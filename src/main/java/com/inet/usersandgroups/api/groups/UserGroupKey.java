package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Identifies a user group by its name and its type. The name is compared case insensitive.
 */
@InternalApi
public final class UserGroupKey
{
    private final String name;

    private final GroupType type;

    private UserGroupKey( String name, GroupType type )
    {
        this.name = name;
        this.type = type;
    }

    /**
     * Creates the key of a group.
     *
     * @param name the name of the group
     * @param type the type of the group
     * @return the key
     */
    @Nonnull
    public static UserGroupKey of( String name, GroupType type )
    {
        return new UserGroupKey( name, type );
    }

    /**
     * Checks whether the given name can be used as the name of a group: it must not be null or empty after trim.
     *
     * @param name the name to check
     * @return true if the name is valid
     */
    public static boolean isValidGroupName( String name )
    {
        return name != null && !name.trim().isEmpty();
    }

    /**
     * Returns the name of the group.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the type of the group.
     *
     * @return the type
     */
    public GroupType getType()
    {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof UserGroupKey) )
        {
            return false;
        }
        UserGroupKey other = (UserGroupKey)obj;
        return type == other.type && (name == null ? other.name == null
                                                   : other.name != null && lowerName().equals( other.lowerName() ));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return (name == null ? 0 : lowerName().hashCode()) * 31 + (type == null ? 0 : type.hashCode());
    }

    private String lowerName()
    {
        return name.toLowerCase( Locale.ROOT );
    }

    /**
     * Returns the key as "type:name".
     */
    @Override
    public String toString()
    {
        return type + ":" + name;
    }
}
