package com.inet.permissions.url;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored form of {@link PermissionUrlObject}, the content of the permissions file.
 */
@JsonData
class PermissionsJsonObject
{

    /**
     * Start empty so a new object never holds null lists. The getters return these live lists, not
     * copies.
     */
    private ArrayList<UsersJsonObject>  users  = new ArrayList<>();

    private ArrayList<GroupsJsonObject> groups = new ArrayList<>();

    /**
     * @param user the permissions of a user to add
     */
    void addUsers( UsersJsonObject user )
    {
        users.add( user );
    }

    /**
     * @param group the permissions of a group to add
     */
    void addGroups( GroupsJsonObject group )
    {
        groups.add( group );
    }

    /**
     * @return the permissions of the users
     */
    List<UsersJsonObject> getUsers()
    {
        return users;
    }

    /**
     * @return the permissions of the groups
     */
    List<GroupsJsonObject> getGroups()
    {
        return groups;
    }

}
