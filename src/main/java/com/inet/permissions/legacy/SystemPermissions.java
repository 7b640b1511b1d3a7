package com.inet.permissions.legacy;

import com.inet.permissions.Permission;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The legacy system permissions: the granted permissions of each user and role.
 */
@Deprecated
public class SystemPermissions
{

    private final HashMap<PermissionHolder, Set<Permission>> permissions = new HashMap<>();

    /**
     * Set the granted permissions of a user or role.
     *
     * @param holder the user or role
     * @param holderPermissions the granted permissions
     */
    public void setPermissions( @Nonnull PermissionHolder holder, @Nonnull Set<Permission> holderPermissions )
    {
        // Stores the given set itself. The merge parser relies on this and keeps adding to the set
        // after storing it.
        permissions.put( holder, holderPermissions );
    }

    /**
     * Get the granted permissions of a user or role.
     *
     * @param holder the user or role
     * @return the permissions, empty if the holder has none
     */
    @Nonnull
    public Set<Permission> getPermissions( @Nonnull PermissionHolder holder )
    {
        Set<Permission> holderPermissions = permissions.get( holder );
        // The empty set is shared and immutable, so callers that want to add must copy it first.
        return holderPermissions == null ? Collections.emptySet() : holderPermissions;
    }

    /**
     * Get all users and roles with their permissions.
     *
     * @return the live map of holders to permissions
     */
    @Nonnull
    public HashMap<PermissionHolder, Set<Permission>> getPermissions()
    {
        // Changes to the returned map change these permissions directly.
        return permissions;
    }

}
