package com.inet.usersandgroups.api.ui.fields;

import com.inet.id.GUID;
import com.inet.permissions.Permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Collects the changes of a user group that the group field definitions derive from the values entered in the UI, see
 * {@link com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition#save}.
 */
public class UserGroupUpdateData
{
    private final Map<String, Object> groupData          = new HashMap<>();

    private final Set<Permission>     addedPermissions   = new HashSet<>();

    private final Set<Permission>     removedPermissions = new HashSet<>();

    private GUID                      parentID;

    private boolean                   parentIdChanged;

    /**
     * Sets the new value of a field.
     *
     * @param fieldKey the key of the group field
     * @param value the new value
     */
    public void addGroupData( String fieldKey, Object value )
    {
        groupData.put( fieldKey, value );
    }

    /**
     * @param permission a permission to grant
     */
    public void addAddedPermission( Permission permission )
    {
        addedPermissions.add( permission );
    }

    /**
     * @param permission a permission to revoke
     */
    public void addRemovedPermission( Permission permission )
    {
        removedPermissions.add( permission );
    }

    /**
     * @param parentID the new parent group, null for none
     */
    public void setParentID( @Nullable GUID parentID )
    {
        this.parentID = parentID;
    }

    /**
     * @param parentIdChanged whether the parent group was changed
     */
    public void setParentIdChanged( boolean parentIdChanged )
    {
        this.parentIdChanged = parentIdChanged;
    }
}
