package com.inet.permissions;

import com.inet.authentication.LoginProcessor;
import com.inet.usersandgroups.api.user.UserAccountType;

import javax.annotation.Nonnull;

/**
 * Special LoginProcessor for allowing anonymous usage of a specific account
 */
public class AnonymousLoginProcessor extends LoginProcessor {

    /**
     * Returned as the login ID, so the guest acts as this account.
     */
    private final String username;

    /**
     * @param username the user to act as
     */
    public AnonymousLoginProcessor( String username ) {
        super(null);
        this.username = username;
    }

    @Override
    public String getLoginID() {
        return username;
    }

    @Override
    public boolean isWebUserInRole( String role ) {
        // A guest is never in any web container role.
        return false;
    }

    @Override
    public UserAccountType getUserAccountType() {
        // Fixed to Guest regardless of the account named by username.
        return UserAccountType.Guest;
    }

    @Override
    public @Nonnull String getLoginSource() {
        return "guest";
    }

}
