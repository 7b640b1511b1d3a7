package com.inet.authentication;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nonnull;

/**
 * Is informed when a user has logged in.
 */
@InternalApi
public interface LoginListener
{

    /**
     * A user has logged in.
     *
     * @param userAccount the account of the user
     * @param loginProcessor the login
     */
    void userLoggedIn( @Nonnull UserAccount userAccount, @Nonnull LoginProcessor loginProcessor );

}
