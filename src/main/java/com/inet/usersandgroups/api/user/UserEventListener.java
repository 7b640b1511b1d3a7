package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;

/**
 * Listener for Events related to additions, modifications and removals of user accounts.<br>
 * {@link UserManager#unregisterListener(UserEventListener)} needs to be called to stop serving events.
 * 
 * @see UserManager#registerListener(UserEventListener)
 */
@InternalApi
public interface UserEventListener
{
    /**
     * A new user account was created.
     * 
     * @param account the created user account data
     */
    void userAccountCreated( UserAccount account );

    /**
     * A user account was updated, i.e. user fields or login settings have changed.
     * 
     * @param oldAccountData the user account data as before the update
     * @param newAccountData the user account data after the update
     */
    void userAccountUpdated( UserAccount oldAccountData, UserAccount newAccountData );

    /**
     * A user account was set to inactive and cannot be used within the system.
     * 
     * @param account the user account data
     */
    void userAccountDeactivated( UserAccount account );

    /**
     * A user account was set to active and can be uses within the system.
     * 
     * @param account the user account data
     */
    void userAccountReactivated( UserAccount account );

    /**
     * A user account will be deleted.
     * 
     * @param account the user account data
     */
    void userAccountBeforeDeleted( UserAccount account );

    /**
     * A user account was deleted and will no longer be available for use.
     * 
     * @param account the deleted user account data
     */
    void userAccountDeleted( UserAccount account );
}
