package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.ServiceUnavailableException;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The main API for the System Permissions
 */
@InternalApi
public class SystemPermissionChecker {

    public static final ConfigValue<Boolean> SYSTEMPERMISSION_ENABLED =
                                                                      new ConfigValue<>(ConfigKey.SYSTEMPERMISSION_ENABLED);

    /**
     * Values are never modified in place; each registration stores a new array.
     */
    private static final ConcurrentHashMap<String, Permission[]> sharedPermissions = new ConcurrentHashMap<>();

    private SystemPermissionChecker() {
        // do nothing
    }

    /**
     * Check if the current user is system administrator
     *
     * @return true if the current user is administrator
     */
    public static boolean isAdministrator() {
        return checkAccess(Permission.CONFIGURATION);
    }

    /**
     * Check if the current user has the permission for.
     *
     * @param permission to check for, it check only for this on permissions.
     * @return true if the current user has the permission
     */
    public static boolean checkAccess( Permission permission ) {
        return hasAnyPermission(new PermissionCheckScope(), permission);
    }

    /**
     * Check if the current user has at least one of the permissions for.
     *
     * @param permissions the permissions to check for, it check only this on permissions.
     * @return true if the current user has one of the permissions
     */
    public static boolean checkAccess( Permission... permissions ) {
        return hasAnyPermission(new PermissionCheckScope(), permissions);
    }

    /**
     * Register a permission to check for a shared feature.
     * 
     * @param feature the feature.
     * @param permission a permission to check.
     */
    public static void registerSharedPermission( String feature, Permission permission ) {
        // Appends a copy, e.g. [A] plus B stores [A, B]; registering the same permission twice
        // keeps both entries.
        Permission[] oldPermission = sharedPermissions.get(feature);
        Permission[] newPermission;
        if (oldPermission == null) {
            newPermission = new Permission[1];
        } else {
            newPermission = Arrays.copyOf(oldPermission, oldPermission.length + 1);
        }
        newPermission[newPermission.length - 1] = permission;
        sharedPermissions.put(feature, newPermission);
    }

    /**
     * Check a shared feature.
     * 
     * @param feature the feature set by {@link #registerSharedPermission(String, Permission)}
     * @return true if access is granted, false otherwise.
     */
    public static boolean checkSharedAccess( String feature ) {
        // An unregistered feature passes null, which denies access while permission checks are
        // enabled.
        return hasAnyPermission(new PermissionCheckScope(), sharedPermissions.get(feature));
    }

    /**
     * Check for permission by an account. This allow usage of the Permission check for other users.<br>
     * <br>
     * Call this function only if you are sure that the calling user can check permissions for other users.
     *
     * @param userAccount the account to check permission for
     * @param permissions the permissions to check for
     * @return true if at least on permission is granted.
     */
    public static boolean hasAnyPermission( UserAccount userAccount, Permission... permissions ) {
        return hasAnyPermission(new PermissionCheckScope(userAccount), permissions);
    }

    /**
     * Check for permission by an account. <br>
     * <br>
     * Call this function only if you are sure that the calling user can check permissions for other users.
     *
     * @param permissionCheckScope the scope to check permission for
     * @param permissions the permissions to check for
     * @return true if access is granted.
     */
    public static boolean hasAnyPermission( PermissionCheckScope permissionCheckScope,
                                            Permission... permissions ) {
        // Permission checks are inactive by configuration
        if (!SYSTEMPERMISSION_ENABLED.get().booleanValue()) {
            // When disabled every check grants access, even for a null scope or no permissions.
            return true;
        }
        // Asking for nothing never grants access.
        if (permissionCheckScope == null || permissions == null || permissions.length == 0) {
            return false;
        }

        final UserAccount currentPermissionHolder = permissionCheckScope.getUserAccount();

        // Administrator has all permissions
        if (currentPermissionHolder != null && currentPermissionHolder.isActive()
            && currentPermissionHolder.getAccountType().equals(UserAccountType.Administrator)) {
            return true;
        }

        try {
            // Check if some permission of the "all" group are allowed
            // All-Group
            UserGroupInfo allUsersGroup = permissionCheckScope.getAllUsersGroup();
            if (allUsersGroup != null && hasGrantedPermission(allUsersGroup.getPermissions(), permissions)) {
                return true;
            }
        } catch (ServiceUnavailableException e) {
            // Users and groups being unavailable means denial.
            return false;
        }

        // Check for defined permissions or if it is the administrator group.
        if (currentPermissionHolder == null || !currentPermissionHolder.isActive()) {
            return false;
        } else if (hasGrantedPermission(currentPermissionHolder.getPermissions(), permissions)) {
            return true;
        }
        for (UserGroupInfo group : permissionCheckScope.getUserGroups()) {
            if (hasGrantedPermission(group.getPermissions(), permissions)
                || UsersAndGroups.GROUPTYPE_ADMIN.equals(group.getType())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasGrantedPermission( Set<Permission> permissions,
                                                 Permission... permmisionsToCheck ) {
        // Short cut; with no granted permissions nothing can match.
        if (permissions.isEmpty()) {
            return false;
        }
        // a permission counts only if all of its ancestor permissions are granted too
        nextToCheck: for (Permission permissionToCheck : permmisionsToCheck) {
            // A missing ancestor skips to the next candidate instead of denying the whole check.
            if (permissions.contains(permissionToCheck)) {
                String parentKey = permissionToCheck.getParentKey();
                while (parentKey != null) {
                    Permission ancestorPermission = Permission.valueOfExistingOrCreate(parentKey);
                    if (!permissions.contains(ancestorPermission)) {
                        continue nextToCheck;
                    }
                    parentKey = ancestorPermission.getParentKey();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if this system uses system permissions.
     */
    public static boolean isSystemPermissionsEnabled() {
        return SYSTEMPERMISSION_ENABLED.get().booleanValue();
    }

}
