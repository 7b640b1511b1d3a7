package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the {@link UserGroupManager} of the server. A plugin may register its own implementation as extension;
 * without one the {@link BaseUserGroupManagerFactory} is used.
 */
@InternalApi
public interface UserGroupManagerFactory
{
    /**
     * Creates a new user group manager.
     *
     * @param originalInRecoveryMode true if the manager works on the original persistence also in recovery mode
     * @param searchIndexVeto the veto for the search index of the user groups, may be null
     * @return the new user group manager
     */
    @Nonnull
    UserGroupManager createManager( boolean originalInRecoveryMode, @Nullable SearchIndexVeto searchIndexVeto );
}
