package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * The type of a user group, identified by its name. There is exactly one instance for each name, see {@link #of(String)}.
 * The properties of a type are described by its {@link GroupTypeDef}.
 */
@InternalApi
public final class GroupType
{
    /**
     * A concurrent map, so of() may be called from several threads and still yields one instance
     * per name.
     */
    private static final Map<String, GroupType> TYPES = new ConcurrentHashMap<>();

    private final String name;

    private GroupType( String name )
    {
        this.name = name;
    }

    /**
     * Returns the group type with the given name.
     *
     * @param name the name of the group type, not null or empty
     * @return the group type, always the same instance for the same name
     * @throws IllegalArgumentException if the name is null or empty
     */
    @Nonnull
    public static GroupType of( String name )
    {
        // Names of only whitespace are rejected too, but valid names are stored untrimmed, so " a"
        // and "a" are different types.
        if( name == null || name.trim().isEmpty() )
        {
            throw new IllegalArgumentException( "name of group type must not be null or empty" );
        }
        // computeIfAbsent creates at most one instance per name, so identity comparison matches
        // name comparison. Names are case sensitive.
        return TYPES.computeIfAbsent( name, GroupType::new );
    }

    /**
     * Returns the name of this group type which identifies it.
     *
     * @return the name
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * Returns the name of this group type.
     */
    @Override
    public String toString()
    {
        return name;
    }
}
