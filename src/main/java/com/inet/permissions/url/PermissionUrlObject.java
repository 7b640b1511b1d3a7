package com.inet.permissions.url;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The permissions of a location: for each user and each group the permission bits of {@link FilePermissions}
 * ({@link FilePermissions#TYPE_READ}, {@link FilePermissions#TYPE_WRITE}, {@link FilePermissions#TYPE_EXECUTE}).
 */
@InternalApi
public class PermissionUrlObject
{

    /**
     * Insertion order is kept. Updating an existing ID keeps its original position.
     */
    private final LinkedHashMap<GUID, Integer> userPermissions = new LinkedHashMap<>();

    private final LinkedHashMap<GUID, Integer> rolePermissions = new LinkedHashMap<>();

    /**
     * Set the permission bits of a user. The value 0 removes the user.
     *
     * @param userId the ID of the user account
     * @param permission the permission bits
     */
    public void addUserPermission( @Nonnull GUID userId, int permission )
    {
        put( userPermissions, userId, permission );
    }

    /**
     * Set the permission bits of a group. The value 0 removes the group.
     *
     * @param groupId the ID of the group
     * @param permission the permission bits
     */
    public void addRolePermission( @Nonnull GUID groupId, int permission )
    {
        put( rolePermissions, groupId, permission );
    }

    /**
     * Get the permission bits of a user.
     *
     * @param userId the ID of the user account
     * @return the permission bits, 0 if the user has none
     */
    public int getUserPermission( GUID userId )
    {
        return userPermissions.getOrDefault( userId, 0 );
    }

    /**
     * Get the permission bits of a group.
     *
     * @param groupId the ID of the group
     * @return the permission bits, 0 if the group has none
     */
    public int getRolePermission( GUID groupId )
    {
        return rolePermissions.getOrDefault( groupId, 0 );
    }

    /**
     * @return the IDs of all users with permissions
     */
    @Nonnull
    public Set<GUID> getUserIds()
    {
        // Read-only views that still reflect later additions and removals.
        return Collections.unmodifiableSet( userPermissions.keySet() );
    }

    /**
     * @return the IDs of all groups with permissions
     */
    @Nonnull
    public Set<GUID> getRoleIds()
    {
        return Collections.unmodifiableSet( rolePermissions.keySet() );
    }

    /**
     * @return true if no user and no group has permissions
     */
    public boolean isEmpty()
    {
        return userPermissions.isEmpty() && rolePermissions.isEmpty();
    }

    private static void put( LinkedHashMap<GUID, Integer> map, GUID id, int permission )
    {
        // Zero removes the entry, so the maps never hold 0. A missing ID and "no permission"
        // therefore look the same, and isEmpty is true once all entries are zero.
        if( permission == 0 )
        {
            map.remove( id );
        }
        else
        {
            map.put( id, permission );
        }
    }

}
