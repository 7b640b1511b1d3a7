package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.search.veto.SearchIndexVetoPower;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.api.BaseUserManagerFactory;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The UserManager is the server side access point for using user account data. This includes creation, search,
 * modification and deletion of user accounts.
 */
@InternalApi
public abstract class UserManager implements AuthGroupMembersProvider
{
    /**
     * Set after the first lookup of the optional factory, so later getInstance calls skip it.
     */
    private static boolean factoryLookedUp = false;

    /**
     * Both instances are built the first time InstanceHolder is touched, in declaration order.
     * createInstance(true) may return instance, which works only because instance is declared and
     * assigned first. Swapping the two fields would hand out null.
     */
    private static class InstanceHolder
    {

        private static UserManager instance = createInstance( false );

        private static UserManager recoveryEnabledInstance = createInstance( true );

        private static UserManager createInstance( boolean recoveryEnabledInstance )
        {
            // Help-center mode: both getters return the same base instance.
            if( ConfigurationManager.isHelpCenterMode() )
            {
                return recoveryEnabledInstance ? instance : createBaseInstance();
            }
            // Recovery mode: the plain instance is the base one, and only the recovery-enabled
            // instance comes from the plugin factory.
            if( ConfigurationManager.isRecoveryMode() )
            {
                return recoveryEnabledInstance ? createPluginInstance( recoveryEnabledInstance )
                                               : createBaseInstance();
            }
            else
            {
                // Normal mode: both getters return the same plugin-created instance.
                return recoveryEnabledInstance ? instance : createPluginInstance( recoveryEnabledInstance );
            }
        }

        private static UserManager createBaseInstance()
        {
            UserManagerFactory userManagerFactory = new BaseUserManagerFactory();
            // The base instance is not recovery-enabled and gets no search veto.
            return userManagerFactory.createManager( false, null );
        }

        private static UserManager createPluginInstance( boolean recoveryEnabledInstance )
        {
            UserManagerFactory userManagerFactory = ServerPluginManager.getInstance()
                                                                       .getOptionalInstance( UserManagerFactory.class );
            // Without a plugin factory the base factory is used, but still with the recovery flag
            // and the veto.
            if( userManagerFactory == null )
            {
                userManagerFactory = new BaseUserManagerFactory();
            }
            return userManagerFactory.createManager( recoveryEnabledInstance, userAccountSearchVeto );
        }
    }

    /**
     * A unique account ID used for accounts allowed to have all permissions, especially for setup things
     */
    public static final GUID PRIVILEGED_ACCOUNT_ID = new GUID( "privilegedxdp8fp4k2oym5pv" );

    /**
     * A unique account ID owning all permissions. This account cannot be edited or deleted, nor cen its permissions be
     * revoked.
     */
    public static final GUID MASTER_ACCOUNT_ID = new GUID( "sys06h5v2a7d2o4ca4vgxwj2l" );

    /**
     * Per-session values. The active flag is true only while a UserAccountScope is open, and it
     * lets an inactive account stay current.
     */
    private static final SessionLocal<GUID> sessionAccountID = new SessionLocal<>();

    private static final SessionLocal<Boolean> sessionUserActive = new SessionLocal<>();

    /**
     * When set, this overrides the session account for every thread; see getCurrentUserAccountID.
     */
    private static GUID allThreadsAccountID;

    private static SearchIndexVeto userAccountSearchVeto = new SearchIndexVeto( "User Account Search Index" );

    /**
     * The callback only calls both getters, which forces the factory lookup and the construction
     * of both instances.
     */
    private static SearchIndexVetoPower vetoPower =
                                                  new SearchIndexVetoPower( userAccountSearchVeto, () -> {
                                                      getInstance();
                                                      getRecoveryEnabledInstance();
                                                  } );

    /**
     * Access the power to set a veto for the user account index
     * 
     * @return the power instance for the user account index veto
     */
    public static SearchIndexVetoPower getVetoPower()
    {
        return vetoPower;
    }

    private static void ensureFactoryLoaded()
    {
        if( factoryLookedUp )
        {
            return;
        }
        // The result is discarded. The lookup runs so the plugin factory is resolved before
        // InstanceHolder is first touched.
        ServerPluginManager.getInstance().getOptionalInstance( UserManagerFactory.class );
        factoryLookedUp = true;
    }

    /**
     * Get the instance of the user manager for the server.
     * 
     * @return instance of {@link UserManager} for the server.
     */
    @Nonnull
    public static UserManager getInstance()
    {
        ensureFactoryLoaded();
        // The first call here initializes InstanceHolder and so constructs both instances.
        return InstanceHolder.instance;
    }

    /**
     * Get an instance that will also work in recovery mode.
     * 
     * @return instance of {@link UserManager} for the server.
     */
    @Nonnull
    public static UserManager getRecoveryEnabledInstance()
    {
        ensureFactoryLoaded();
        return InstanceHolder.recoveryEnabledInstance;
    }

    /**
     * Create a new user account based on the provided userData and return this new user account.<br>
     * <b>Attention</b>: Once this method was successfully executed a new UserAccount exists, even without any login
     * settings attached to it. This implies an changed internal state of the system even before this method returns.
     * Whenever possible {@link #createUserAccount(UserAccountType, MutableUserData, LoginSettings)} should be used
     * instead.
     *
     * @param accountType the type of the new account
     * @param userData the data used to create the new account
     * @return the newly created user account.
     */
    public abstract UserAccount createUserAccount( UserAccountType accountType, MutableUserData userData );

    /**
     * Create a new user account based on the provided userData and return this new user account. The new account will
     * have the provided login settings. If the login settings cannot be attached, the created account is deleted again.
     *
     * @param accountType the type of the new account
     * @param userData the data used to create the new account
     * @param loginSettings the settings the account can be used to login
     * @return the newly created user account as loaded again after the login settings were attached.
     */
    public UserAccount createUserAccount( @Nonnull UserAccountType accountType,
                                          @Nonnull MutableUserData userData,
                                          @Nonnull LoginSettings loginSettings )
    {
        // From here on the account exists. Any RuntimeException below deletes it again before
        // rethrowing.
        UserAccount created = createUserAccount( accountType, userData );
        try
        {
            List<LoginSettings> settings = new ArrayList<>();
            settings.add( loginSettings );
            // Nothing is removed, since the new account has no login settings yet.
            updateLoginSettings( created.getID(), settings, Collections.emptyList() );
        }
        catch( RuntimeException e )
        {
            // in case of an exception during the attaching of login settings the created account must be removed
            try
            {
                deleteUserAccount( created.getID() );
            }
            catch( Exception e2 )
            {
                // Throwable.addSuppressed throws IllegalArgumentException when an exception would
                // suppress itself, so the same instance is not added.
                if( e != e2 )
                {
                    e.addSuppressed( e2 );
                }
            }
            // The original failure is rethrown; a failed deletion is attached only as suppressed.
            throw e;
        }
        // Reloaded because created does not yet carry the login setting attached above.
        return getUserAccount( created.getID() );
    }

    /**
     * Update user accounts data, any field of the user account which is not part of the provided data are removed from
     * this account. If no data is provided for a field (key exists in the Map, value is null) the default value of the
     * UserField is set.
     *
     * @param userAccountID the id of the user which data should be updated
     * @param userData the new user account data, fields not included will be removed
     */
    public abstract void updateUserData( GUID userAccountID, MutableUserData userData );

    /**
     * Update logins attached to the account. After this method was successfully executed the loginSettings of the
     * account matches loginSettings attached to the account with those provided to be added and without the ones
     * provided for removal.
     *
     * @param userAccountID the account which should get new login settings
     * @param loginSettingsToBeAdded login settings to be added to the account
     * @param loginSettingsToBeRemoved login settings to be removed from the account
     */
    public abstract void updateLoginSettings( GUID userAccountID,
                                              List<LoginSettings> loginSettingsToBeAdded,
                                              List<LoginSettings> loginSettingsToBeRemoved );

    /**
     * Update the permissions for a user account. After this method was successfully it the permissions of the account
     * include newPermissions and no longer include revokedPermissions.
     *
     * @param userAccountID the account for which the permissions should be modified
     * @param newPermissions permissions to be added to the account
     * @param revokedPermissions permissions to be removed from the account
     */
    public abstract void updateUserPermissions( GUID userAccountID,
                                                Set<Permission> newPermissions,
                                                Set<Permission> revokedPermissions );

    /**
     * Remove a user account which was previously created by using
     * {@link #createUserAccount(UserAccountType, MutableUserData)} or
     * {@link #createUserAccount(UserAccountType, MutableUserData, LoginSettings)}. After this method was executed the
     * account does no
     * longer exist and is dropped from any internal storage. The removal can have cascading effects within the system
     * since user accounts are often part of references.
     *
     * @param userAccountID the account which should be removed
     */
    public abstract void deleteUserAccount( GUID userAccountID );

    /**
     * Activate an account - the account can be used again.<br/>
     * If the account is already active this method has no effect.
     *
     * @param userAccountID the account that should be activated
     */
    public abstract void setUserAccountActive( GUID userAccountID );

    /**
     * Activate an account - the account can be used again.<br/>
     * If the account is already active this method has no effect.
     *
     * @param userAccountID the account that should be activated
     */
    public void activateUserAccount( GUID userAccountID )
    {
        // Alias for setUserAccountActive.
        setUserAccountActive( userAccountID );
    }

    /**
     * Deactivate and account with the provided guid.<br>
     * After the deactivation the account cannot be used to access the system via one of its login settings. If the
     * account has been deactivated before, this method will fail and throw an exception instead.
     *
     * @param userAccountID the account that should be deactivated
     */
    public abstract void setUserAccountInactive( GUID userAccountID );

    /**
     * Deactivate and account with the provided guid.<br>
     * After the deactivation the account cannot be used to access the system via one of its login settings. If the
     * account has been deactivated before, this method will fail and throw an exception instead.
     *
     * @param userAccountID the account that should be deactivated
     */
    public void deactivateUserAccount( GUID userAccountID )
    {
        // Alias for setUserAccountInactive.
        setUserAccountInactive( userAccountID );
    }

    /**
     * Get an InputStream to a binary data which is attached to a user account and can be identified using
     * binaryDataKey.
     *
     * @param userAccountID the account for which the binary data should be loaded
     * @param key the binary data key for the stored data which is stored in the context of the provided account GUID
     * @return an InputStream to the binary data, do not forget close this stream afterwards!
     */
    public abstract InputStream getBinaryData( GUID userAccountID, BinaryDataKey key );

    /**
     * Store binary data provided within the InputStream. The binaryDataKey allows to identify the stored binary data.
     * If binary data was stored for this key before it is replaced.
     * 
     * If the BinaryDataKey has .isUpdateLastModified set to <code>true</code> the corresponding binary data is also
     * update and operation contributes to the modification time stamp of the binary data. The compound modification
     * timestamp of the account is always changed by calling this method.
     *
     * @param userAccountID the account for which the binary data should be stored
     * @param key the binary data key for the stored data which is stored in the context of the provided account GUID
     * @param data an open InputStream containing the binary data to be stored. Implementations should close the stream
     *            after reading.
     */
    public abstract void storeBinaryData(GUID userAccountID, BinaryDataKey key, InputStream data);

    /**
     * Delete binary data for the provided binary data key from the user account with provided account GUID.
     * 
     * If the BinaryDataKey has .isUpdateLastModified set to <code>true</code> the corresponding binary data is also
     * update and operation contributes to the modification time stamp of the binary data. The compound modification
     * timestamp of the account is always changed by calling this method.
     *
     * @param userAccountID the account for which the binary data should be stored
     * @param key the binary data key for the stored data which is stored in the context of the provided account GUID
     */
    public abstract void deleteBinaryData(GUID userAccountID, BinaryDataKey key);

    /**
     * Get an instance of {@link LoginProcessor} for a given account which does not require synchronization for access to
     * the current http session.
     * 
     * @param accountID the account for which the LoginProcessor should be provided
     * @return a new LoginProcessor for the specified account
     */
    public abstract LoginProcessor getNonSessionLoginProcessor( GUID accountID );

    /**
     * Obtain the user data for a user account. If a user account with the provided guid does not exist in the
     * persistence, this method returns null.
     *
     * @param userAccountID the guid of the user for which the data should be provided
     * @return the user account data, null if the account does not exist.
     */
    public abstract UserAccount getUserAccount( GUID userAccountID );

    /**
     * Obtain the user data for a list of user account ids. if an account for an id from userAccountIDs does not exist
     * in persistence it will be silently ignored and no account data will be returned. If the same guid is included
     * more than once, the existing user account will be included multiple times.
     *
     * @param userAccountIDs the guids of the user for which the data should be provided
     * @return the user account data, does not contain data for non-existing accounts.
     */
    public abstract List<UserAccount> getUserAccounts( List<GUID> userAccountIDs );

    /**
     * Get an iterator over all existing UserAccountIDs in the persistence holding the UserAccount data.
     * 
     * @return iterator over all existing UserAccountIDs in the persistence holding the UserAccount data
     */
    public Iterator<GUID> getIteratorOverUserAccountIDs()
    {
        // Null means no binary data key is required.
        return getIteratorOverUserAccountIDs( null );
    }

    /**
     * Get an iterator over all existing UserAccountIDs in the persistence holding the UserAccount data.
     * 
     * @param binaryDataKey a key for binary data which needs to be stored within the user account for the indexing the
     *            corresponding account in the indexTask
     * @return iterator over all existing UserAccountIDs in the persistence holding the UserAccount data.
     */
    public abstract Iterator<GUID> getIteratorOverUserAccountIDs( @Nullable BinaryDataKey binaryDataKey );

    /**
     * Register an event listener which gets informed about changes made to user accounts and their persistent data, for
     * example modifications, additions or deletions
     *
     * @param listener instance of {@link UserEventListener} which gets registered for events.
     */
    public abstract void registerListener( UserEventListener listener );

    /**
     * Unregister a previously registered event listener.
     *
     * @param listener instance of {@link UserEventListener} which gets removed from the registered events.
     */
    public abstract void unregisterListener( UserEventListener listener );

    /**
     * Obtain the list of available user fields for the current configuration. The list of fields can be affected by
     * installed plugins or disabled features.
     *
     * @return the list of available user field.
     */
    public abstract List<UserField<?>> getAllFields();

    /**
     * Get the UserField from the list of all available fields ({@link #getAllFields()}) which matches the provided
     * fieldKey.
     *
     * @param fieldKey the field key used to identify the field we need, matches {@link UserField#getKey()}.
     * @return the field for the provided key if it's present withing all available fields nul otherwise.
     */
    public abstract <T> UserField<T> getField( String fieldKey );

    /**
     * Perform a search on all user accounts.
     *
     * @param currenUserGroups the users group account ids from which the current user is a member of. needs to include
     *            the accountID of the search
     * @param searchCommand the command expression to perform the search
     * @param sortFields A list of tags to sort for
     * @param limit the number to restrict the result to.
     * @param lastSearch an id which makes it possible to retrieve the next page of a search with continuous scrolling.
     * @return a limited list of the results that could be retrieved.
     */
    public abstract SearchResult<GUID> search( String currenUserGroups,
                                List<SearchExpression> searchCommand,
                                List<SearchExpression> sortFields,
                                int limit,
                                @Nullable SearchID lastSearch );

    /**
     * Obtain the user account log into the provided loginID for the provided loginSource. The result may be null if
     * there is no active account that is using such a login setting or an account for which the promised login setting
     * does not exist. If there is an active account with the login setting it is returned.
     *
     * @param loginID the loginID the wanted account should be attached to
     * @param loginSource the source of the loginID
     * @return the account with the login setting or null if there is no such active account.
     */
    public abstract UserAccount findActiveUserAccount( String loginID, String loginSource );

    /**
     * Get the index search engine for the user manager. The index search engine allows to access the properties
     * extracted from the user database.
     *
     * @return an index search engine for user settings
     */
    public abstract IndexSearchEngine<GUID> getSearchEngine();

    /**
     * Gets the LoginSettings that, if added to the account, would create a conflict.
     *
     * @param userAccountID the account for which the LoginSettings would be added
     * @return list of {@link LoginSettings} which conflict with LoginSettings with the provided userAccountID
     */
    public abstract List<LoginSettings> findConflictingLoginSettings( GUID userAccountID );

    /**
     * Get the number of user accounts in the search index.
     * 
     * @return the number of user accounts in the search index
     */
    public int getIndexCount()
    {
        IndexSearchEngine<GUID> indexSearchEngine = getSearchEngine();
        // Counts every entry with a user account ID tag, active and inactive alike.
        return indexSearchEngine.getIndexCount( indexSearchEngine.getTag( "useraccountid" ) );
    }

    /**
     * Get the number of active user accounts in the search index.
     * 
     * @return the number of active user accounts in the search index
     */
    public int getActiveIndexCount()
    {
        IndexSearchEngine<GUID> indexSearchEngine = getSearchEngine();
        // Runs a full search and takes its size. The value must be formatted by SearchTagActive to
        // match what the index stores.
        return indexSearchEngine.simpleSearch( new SearchCommand( "active",
                                                                  SearchCondition.SearchTermOperator.Equals,
                                                                  SearchTagActive.valueAsString( true ) ) ).size();
    }

    /**
     * Set the guid of the user account for the current session. The only additional way to set the user account id is
     * {@link #setCurrentUserAccountIDForAllThreads(GUID)}.
     * 
     * @param userAccountID the account to set for the current session, may be null
     */
    public void setCurrentUserAccountID( @Nullable GUID userAccountID )
    {
        // Always clears the active flag, so a session set here never gets the inactive-account
        // exemption a scope gives.
        swapSessionAccount( userAccountID, false );
    }

    /**
     * Sets the session values of an account.
     * 
     * @param accountID the id of the account to set for the session
     * @param isActive set the session active status
     * @return the previous active status
     */
    @Nullable
    Boolean swapSessionAccount( @Nullable GUID accountID, @Nullable Boolean isActive )
    {
        // The old flag is read before it is overwritten. Only the flag is returned, so callers
        // needing the old account ID must read it first, as UserAccountScope does.
        Boolean active = sessionUserActive.get();
        sessionAccountID.set( accountID );
        sessionUserActive.set( isActive );
        return active;
    }

    /**
     * Get the guid of the user account for the current thread. If an account was set for all threads, this one is
     * returned.
     * 
     * @return the id of the account the calling thread is currently logged into, or null
     */
    @Nullable
    public GUID getCurrentUserAccountID()
    {
        // An account set for all threads wins over the session value.
        return allThreadsAccountID != null ? allThreadsAccountID : sessionAccountID.get();
    }

    /**
     * Get the guid of the user account for the given session. If an account was set for all threads, this one is
     * returned.
     * 
     * @param session the session to retreive the account id of
     * @return the id of the account the given session is currently logged into, or null
     */
    public GUID getCurrentUserAccountID( BaseRunnableSession session )
    {
        if( allThreadsAccountID != null )
        {
            return allThreadsAccountID;
        }
        // Reads from the given session rather than from the calling thread's.
        return session.getSessionValue( sessionAccountID );
    }

    /**
     * Get the current account that is logged in. If the account does no longer exist null will be returned.
     * 
     * @return the current account
     */
    @Nullable
    public UserAccount getCurrentUserAccount()
    {
        GUID currentUserAccountID = getCurrentUserAccountID();
        if( currentUserAccountID != null )
        {
            UserAccount userAccount = getUserAccount( currentUserAccountID );
            // Read before setCurrentUserAccountID(null) below replaces it with false.
            Boolean userActive = sessionUserActive.get();
            if( userAccount != null )
            {
                if( userAccount.isActive() )
                {
                    return userAccount;
                }
                else if( userActive != null && userActive )
                {
                    // An inactive account stays current only while a scope has marked the session
                    // active.
                    return userAccount;
                }
            }
            // the current user account id does no longer exist or is inactive -> logout
            setCurrentUserAccountID( null );
            // The reset above clears only the session value; an account set for all threads stays
            // and is returned again next time. No logout notification is sent when a scope marked
            // the session active, e.g. for a deleted account used inside UserAccountScope.
            if( userActive == null || !userActive )
            {
                LoginManager.userLoggedOut( null, null );
            }
        }
        return null;
    }

    /**
     * Set the guid of the user account which should be returned by {@link #getCurrentUserAccountID()} regardless of
     * the thread. The only way to switch this mode off is to call this method with the parameter <code>null</code>.
     * 
     * @param userAccountID the account which should always be returned, <code>null</code> cancels this mode.
     */
    public void setCurrentUserAccountIDForAllThreads( @Nullable GUID userAccountID )
    {
        // Stays in force until this is called with null.
        allThreadsAccountID = userAccountID;
    }

    /**
     * Reset the persistence from the provided users directory. Not supported by default.
     * 
     * @param usersDir the directory of the persistence which should be restored as the source for the user data on
     *            disc
     * @throws IOException if the modification of the persistent files fails
     */
    public void hardResetPersistenceFromUsersDirectory( Path usersDir ) throws IOException
    {
        // Implementations that support the reset override this.
        throw new UnsupportedOperationException();
    }
    
    public abstract long getAccountFileSize(GUID accountID);
}
