package com.inet.usersandgroups.api.ui.fields;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.user.LoginSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the changes of a user account that the user field definitions derive from the values entered in the UI,
 * see {@link com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition#save}.
 */
public class UserUpdateData
{
    private final Map<String, Object>            userData               = new HashMap<>();

    private final Set<Permission>                addedPermissions       = new HashSet<>();

    private final Set<Permission>                removedPermissions     = new HashSet<>();

    private final List<LoginSettings>            addedLoginSettings     = new ArrayList<>();

    private final List<LoginSettings>            removedLoginSettings   = new ArrayList<>();

    private final Map<GUID, Set<MembershipType>> groupsToAddUserTo      = new HashMap<>();

    private final Map<GUID, Set<MembershipType>> groupsToRemoveUserFrom = new HashMap<>();

    /**
     * Sets the new value of a field.
     *
     * @param fieldKey the key of the user field
     * @param value the new value
     */
    public void addUserData( String fieldKey, Object value )
    {
        userData.put( fieldKey, value );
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
     * @param loginSettings a login to add
     */
    public void addAddedLoginSettings( LoginSettings loginSettings )
    {
        addedLoginSettings.add( loginSettings );
    }

    /**
     * @param loginSettings a login to remove
     */
    public void addRemovedLoginSettings( LoginSettings loginSettings )
    {
        removedLoginSettings.add( loginSettings );
    }

    /**
     * @return the modifiable map of the groups the user is added to, with the membership types
     */
    public Map<GUID, Set<MembershipType>> getGroupsToAddUserTo()
    {
        return groupsToAddUserTo;
    }

    /**
     * @return the modifiable map of the groups the user is removed from, with the membership types
     */
    public Map<GUID, Set<MembershipType>> getGroupsToRemoveUserFrom()
    {
        return groupsToRemoveUserFrom;
    }
}
