package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A type of membership that a member can have in a group, e.g. "leader" or "deputy". The allowed membership types of a
 * group are defined by the {@link GroupTypeDef} of its type. Membership types are identified by their key.
 */
@InternalApi
public final class MembershipType
{
    private final String key;

    /**
     * Creates a membership type.
     *
     * @param key the key of the membership type, not null or empty; it is normalized to lower case
     * @throws IllegalArgumentException if the key is null or empty
     */
    public MembershipType( String key )
    {
        if( key == null || key.trim().isEmpty() )
        {
            throw new IllegalArgumentException( "key of membership type must not be null or empty" );
        }
        // Locale.ROOT keeps the result independent of the server locale, so "LEADER" always
        // becomes "leader". The key is not trimmed.
        this.key = key.toLowerCase( Locale.ROOT );
    }

    /**
     * Returns the key which identifies this membership type.
     *
     * @return the key in lower case
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        // Only the normalized key counts, so "Leader" and "leader" are equal, and hashCode agrees
        // with this.
        return obj instanceof MembershipType && key.equals( ((MembershipType)obj).key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    /**
     * Returns the key of this membership type.
     */
    @Override
    public String toString()
    {
        return key;
    }
}
