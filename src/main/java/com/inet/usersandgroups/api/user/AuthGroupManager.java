package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Maintains the user groups of type {@link com.inet.usersandgroups.UsersAndGroups#GROUPTYPE_AUTH} when the auth groups
 * of a user change: a group that has lost its last member and has no permissions is removed.
 */
@InternalApi
public class AuthGroupManager
{
    /**
     * A single shared instance; the class holds no state.
     */
    private static final AuthGroupManager INSTANCE = new AuthGroupManager();

    /**
     * @return the instance
     */
    @Nonnull
    public static AuthGroupManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Called after the auth groups of a user have changed, e.g. at a login or when the user was deleted. Removes the
     * auth groups that the user has left if they have no members and no permissions anymore.
     *
     * @param oldGroupNames the names of the auth groups the user had before
     * @param newGroupNames the names of the auth groups the user has now
     */
    public void doAfterUserWasRemoved( @Nonnull Set<String> oldGroupNames, @Nonnull Set<String> newGroupNames )
    {
        Set<String> leftGroupNames = new HashSet<>( oldGroupNames );
        // Only groups the user has left are candidates: old {a, b} and new {b, c} leave {a}.
        leftGroupNames.removeAll( newGroupNames );
        if( leftGroupNames.isEmpty() )
        {
            // If no group was left there is nothing to delete, so the scan over all groups is
            // skipped.
            return;
        }
        UserGroupManager groupManager = UserGroupManager.getInstance();
        for( UserGroupInfo group : groupManager.getAllGroups() )
        {
            // A group is deleted only if it is an auth group with no members and no permissions. A
            // left group that still has members or permissions stays.
            if( group.isAuthenticationGroup() && leftGroupNames.contains( group.getName() ) && !group.hasMembers()
                && group.getPermissions().isEmpty() )
            {
                groupManager.deleteGroup( group.getID() );
            }
        }
    }
}
