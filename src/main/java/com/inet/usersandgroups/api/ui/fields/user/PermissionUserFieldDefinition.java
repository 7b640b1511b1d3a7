/*
 * Shows a user account's permissions as a field value and turns a submitted list of permission
 * names back into permission changes. getFieldValue reads the account's permissions, or none for a
 * null account, and hands them with two empty lists to PermissionDefinitionHelper. It then wraps
 * those lists in a PermissionFieldValue. save first lets matching PermissionPatcher plugins see
 * the submitted list, then compares it with the current set and records only the differences in
 * UserUpdateData.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.PermissionFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines a permission field for an {@link UserAccount}
 *
 */
public class PermissionUserFieldDefinition extends StringListUserFieldDefinition
{

    /**
     * @param groupKey the key of the group
     * @param fieldKey the key of the field
     * @param prio the priority of the field within the group
     */
    public PermissionUserFieldDefinition( String groupKey, String fieldKey, int prio )
    {
        // Fixes the UI type to the permission type instead of the string-list default.
        super( groupKey, fieldKey, "fieldtype_permission", prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PermissionFieldValue getFieldValue( @Nullable UserAccount account )
    {
        // An empty default makes a null account behave as one with no permissions.
        Set<Permission> permissions = new HashSet<>();
        if( account != null )
        {
            permissions = account.getPermissions();
        }
        List<PermissionDescription> permissionDescriptions = new ArrayList<>();
        List<String> rolePermissions = new ArrayList<>();
        PermissionDefinitionHelper.createPermissionDefinition( permissions, getGroupKey(), permissionDescriptions,
                                                               rolePermissions );

        return new PermissionFieldValue( rolePermissions,
                                         permissionDescriptions.toArray( new PermissionDescription[permissionDescriptions.size()] ) );
    }

    @SuppressWarnings("unchecked")
    @Override
    public void save( @Nullable UserAccount account, @Nonnull UserUpdateData userUpdateData, @Nonnull Object value )
    {
        Set<Permission> permissions = new HashSet<>();
        if( account != null )
        {
            permissions = account.getPermissions();
        }
        Set<Permission> selectedPermissions = new HashSet<>();
        // The value must be an ArrayList of permission names, or this cast throws
        // ClassCastException.
        ArrayList<String> selectedPermissionsList = (ArrayList<String>)value;

        for( PermissionPatcher plugin : ServerPluginManager.getInstance().get( PermissionPatcher.class ) )
        {
            // check if this field is meant for this type
            String key = plugin.getGroupKey();
            // A plugin with a null group key applies to every group, while one with a different
            // key is skipped.
            if( key != null && !key.equals( getGroupKey() ) )
            {
                continue;
            }
            // The list given to patchers is the same one read below, so any change they make to it
            // decides what is saved.
            plugin.patchSaveFields( selectedPermissionsList );
        }

        // Permission.valueOf throws IllegalArgumentException for a name that matches no constant.
        selectedPermissionsList.forEach( p -> selectedPermissions.add( Permission.valueOf( p ) ) );
        // Example: current {A, B} and selected {B, C} records A as removed and C as added, and
        // leaves B untouched.
        for( Permission permission : Permission.values() )
        {
            if( permissions.contains( permission ) && !selectedPermissions.contains( permission ) )
            {
                userUpdateData.addRemovedPermission( permission );
            }
            if( !permissions.contains( permission ) && selectedPermissions.contains( permission ) )
            {
                userUpdateData.addAddedPermission( permission );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable( UserAccount account )
    {
        // The account is ignored, so availability depends only on the calling user's system
        // permission.
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }

}
