package com.inet.permissions.legacy;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A user or a role of the legacy system permissions.
 */
@Deprecated
public class PermissionHolder
{

    /**
     * The kind of holder.
     */
    public enum TYPE
    {
        /** a user name */
        USER,
        /** a role name */
        ROLE
    }

    private final String name;

    private final TYPE   type;

    /**
     * Create a new holder.
     *
     * @param name the name of the user or role
     * @param type the kind of holder
     */
    public PermissionHolder( @Nonnull String name, @Nonnull TYPE type )
    {
        this.name = name;
        this.type = type;
    }

    /**
     * @return the name of the user or role
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * @return the kind of holder
     */
    @Nonnull
    public TYPE getType()
    {
        return type;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof PermissionHolder) )
        {
            return false;
        }
        PermissionHolder other = (PermissionHolder)obj;
        // Equality covers both type and name, so a user and a role with the same name are separate
        // keys in SystemPermissions.
        return type == other.type && Objects.equals( name, other.name );
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, which is required for use as a HashMap key.
        return Objects.hash( name, type );
    }

    @Override
    public String toString()
    {
        // For example "USER:admin" or "ROLE:admin".
        return type + ":" + name;
    }

}
