package com.inet.authentication;

import com.inet.annotations.InternalApi;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A login that can list all roles of its user. Without it the login is asked for each role.
 */
@InternalApi
public interface LoginRoles
{

    /**
     * Get all roles of the logged in user.
     *
     * @return the role names
     */
    @Nonnull
    Set<String> getRoles();

}
