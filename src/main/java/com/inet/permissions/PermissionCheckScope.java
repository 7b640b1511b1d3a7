package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The user account whose permissions are checked, with its groups.
 */
@InternalApi
public class PermissionCheckScope {

    @Nullable
    private final UserAccount userAccount;

    /**
     * Create a scope for the user account of the current session.
     */
    public PermissionCheckScope() {
        // The session user is resolved once, here, and later session changes do not affect this
        // scope.
        this(UserManager.getInstance().getCurrentUserAccount());
    }

    /**
     * Create a scope for the given user account.
     *
     * @param userAccount the account, null for no logged in user
     */
    public PermissionCheckScope(@Nullable UserAccount userAccount) {
        this.userAccount = userAccount;
    }

    /**
     * @return the account whose permissions are checked, or null
     */
    @Nullable
    public UserAccount getUserAccount() {
        return userAccount;
    }

    /**
     * @return the group of all users, which grants its permissions to everybody
     */
    @Nullable
    public UserGroupInfo getAllUsersGroup() {
        // Not tied to the account: this is looked up anew on each call and may be null.
        return UserGroupManager.getInstance().getGroup(UsersAndGroups.GROUP_ALLUSERS);
    }

    /**
     * @return the groups of the account
     */
    @Nonnull
    public Set<UserGroupInfo> getUserGroups() {
        if (userAccount == null) {
            // Without an account there are no groups. The all-users group is still offered
            // separately by getAllUsersGroup.
            return Collections.emptySet();
        }
        return UserGroupManager.getInstance().getGroupsForUser(userAccount.getID());
    }

}
