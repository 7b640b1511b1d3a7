/*
 * Builds and saves the permission checklist of a group. getFieldValue lists every Permission as a
 * description, collects the keys the group holds, lets each matching PermissionPatcher edit both
 * lists, then sorts the descriptions. save lets the matching patchers edit the submitted key list,
 * turns each key into a Permission and compares the result with the group's current set, so only
 * additions and removals go into the update data. A patcher matches when its group key is null or
 * equals this field's group key.
 */
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCategory;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.PermissionFieldValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * This class can used by implementation of custom definitions of GroupFieldFactory. Here is a predefined definition to
 * create a field to show the permissions.
 */
public class PermissionGroupFieldDefinition extends StringListGroupFieldDefinition
{
    /**
     * Create a field to show the permissions.
     *
     * @param groupKey the field will be added to this group key
     * @param fieldKey unique field key
     * @param prio the priority field for ordering the fields in the group
     */
    public PermissionGroupFieldDefinition( String groupKey, String fieldKey, int prio )
    {
        super( groupKey, fieldKey, "fieldtype_permission", prio );
    }

    @Override
    public PermissionFieldValue getFieldValue( UserGroupInfo userGroupInfo )
    {
        // With no group, the empty set leaves every permission unselected, as for a new group.
        Set<Permission> permissions = new HashSet<Permission>();
        if( userGroupInfo != null )
        {
            permissions = userGroupInfo.getPermissions();
        }
        ArrayList<PermissionDescription> descriptions = new ArrayList<PermissionDescription>();
        ArrayList<String> keysSelectedPermissions = new ArrayList<String>();
        for( Permission permission : Permission.values() )
        {
            PermissionCategory category = permission.getCategory();
            // A permission without a category gets category sort id 10000, which places it after
            // categories with lower sort ids.
            descriptions.add( new PermissionDescription( permission.getCategoryKey(),
                                                         permission.getCategoryDisplayName(),
                                                         category == null ? 10000 : category.getSortId(),
                                                         permission.getParentKey(), permission.getKey(),
                                                         permission.getDisplayName(), permission.getSortId() ) );
        }
        for( Permission permission : permissions )
        {
            keysSelectedPermissions.add( permission.getKey() );
        }

        // Patchers run before sorting, so any descriptions they add are sorted along with the
        // built-in ones.
        for( PermissionPatcher patcher : ServerPluginManager.getInstance().get( PermissionPatcher.class ) )
        {
            String groupKey = patcher.getGroupKey();
            if( groupKey == null || groupKey.equals( getGroupKey() ) )
            {
                patcher.patchGetFields( descriptions, keysSelectedPermissions );
            }
        }

        // Sorts by category sort id, then permission sort id, then key ignoring case; for example
        // (1,5,"b") comes before (1,5,"C"), which comes before (2,0,"a").
        Collections.sort( descriptions, new Comparator<PermissionDescription>()
        {
            private int compareDescriptions( PermissionDescription d1, PermissionDescription d2 )
            {
                int category1 = d1.getCategorySortId();
                int category2 = d2.getCategorySortId();
                if( category1 != category2 )
                {
                    return category1 < category2 ? -1 : 1;
                }
                int permission1 = d1.getSortId();
                int permission2 = d2.getSortId();
                if( permission1 != permission2 )
                {
                    return permission1 < permission2 ? -1 : 1;
                }
                return d1.getKey().compareToIgnoreCase( d2.getKey() );
            }

            @Override
            public int compare( PermissionDescription o1, PermissionDescription o2 )
            {
                return compareDescriptions( o1, o2 );
            }
        } );
        PermissionFieldValue permissionFieldValue =
            new PermissionFieldValue( keysSelectedPermissions,
                                      descriptions.toArray( new PermissionDescription[descriptions.size()] ) );
        // Shown in the preview only when at least one selected key remains after patching.
        permissionFieldValue.setVisibleInPreview( keysSelectedPermissions != null && !keysSelectedPermissions.isEmpty() );
        return permissionFieldValue;
    }

    @Override
    public void save( UserGroupInfo userGroupInfo, UserGroupUpdateData userData, Object pValue )
    {
        // With no group the current set is empty, so every submitted key is recorded as an
        // addition.
        Set<Permission> permissions = userGroupInfo != null ? userGroupInfo.getPermissions() : new HashSet<Permission>();
        Set<Permission> newPermissions = new HashSet<Permission>();
        @SuppressWarnings( "unchecked" )
        ArrayList<String> permissionData = (ArrayList<String>)pValue;

        // Patchers edit the submitted keys in place before they are parsed, so the keys they leave
        // behind are what gets resolved to permissions.
        for( PermissionPatcher patcher : ServerPluginManager.getInstance().get( PermissionPatcher.class ) )
        {
            String groupKey = patcher.getGroupKey();
            if( groupKey == null || groupKey.equals( getGroupKey() ) )
            {
                patcher.patchSaveFields( permissionData );
            }
        }

        for( String key : permissionData )
        {
            newPermissions.add( Permission.valueOf( key ) );
        }
        // Walks every permission to diff old against new: held but not submitted means removed,
        // submitted but not held means added, and unchanged ones are recorded in neither list. For
        // example, held {A,B} and submitted {B,C} gives removed A and added C.
        for( Permission id : Permission.values() )
        {
            if( permissions.contains( id ) && !newPermissions.contains( id ) )
            {
                userData.addRemovedPermission( id );
            }
            if( !permissions.contains( id ) && newPermissions.contains( id ) )
            {
                userData.addAddedPermission( id );
            }
        }
    }

    @Override
    public String getLabel()
    {
        return null;
    }

    @Override
    public boolean isAvailable( UserGroupInfo ug )
    {
        // Depends only on the current caller having the users-and-groups manager permission; the
        // group argument is not used.
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }
}
