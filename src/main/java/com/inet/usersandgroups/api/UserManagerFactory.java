package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the {@link UserManager} of the server. A plugin may register its own implementation as extension; without
 * one the {@link BaseUserManagerFactory} is used.
 */
@InternalApi
public interface UserManagerFactory
{
    /**
     * Creates a new user manager.
     *
     * @param originalInRecoveryMode true if the manager works on the original persistence also in recovery mode
     * @param searchIndexVeto the veto for the search index of the user accounts, may be null
     * @return the new user manager
     */
    @Nonnull
    UserManager createManager( boolean originalInRecoveryMode, @Nullable SearchIndexVeto searchIndexVeto );
}
