package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Provides the members of the user groups of type {@link com.inet.usersandgroups.UsersAndGroups#GROUPTYPE_AUTH}. The
 * members of these groups are not stored in the group but are given by the roles of the users at their last login.
 */
@InternalApi
public interface AuthGroupMembersProvider
{
    /**
     * Returns the IDs of the user accounts that have the given auth group.
     *
     * @param groupName the name of the auth group
     * @return the IDs of the members
     */
    @Nonnull
    Set<GUID> getAuthGroupMemberIDs( String groupName );

    /**
     * Returns the names of the auth groups of a user account.
     *
     * @param userAccountID the ID of the user account
     * @return the names of the auth groups
     */
    @Nonnull
    Set<String> getAuthGroupsForUser( GUID userAccountID );
}
