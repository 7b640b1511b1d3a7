/*
 * Manages user accounts on top of a persistence wrapped in a cache, and keeps a search data cache,
 * a search engine, registered listeners and an event log in step with every change. init must run
 * once before anything else. It fixes the field list, builds the search data cache and an
 * in-memory privileged account, and starts search engine initialization on its own thread;
 * search-related calls block on a latch until that thread finishes. Each mutating method validates
 * the ID, then locks either the per-account semaphore or the shared write lock. Under that lock it
 * loads the current account, writes through the cached persistence and updates the search data
 * cache. After releasing the lock it logs and dispatches listener events. On login, roles are
 * recorded per login source as JSON binary data.
 */
package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.LoginRoles;
import com.inet.authentication.base.LoginManager;
import com.inet.error.ServiceUnavailableException;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.UTF8StreamReader;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;
import com.inet.plugin.help.ConfigViewConfig;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.EventDispatcher;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.UsersAndGroupsEventLog;
import com.inet.usersandgroups.UsersAndGroupsEventLogWrapper;
import com.inet.usersandgroups.api.PersistenceException;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.api.user.persistence.UserPersistenceWithCache;
import com.inet.usersandgroups.api.user.search.UserSearchDataCache;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;
import com.inet.usersandgroups.user.UserDataDifferenceChecker;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of UserManager based on a user persistence and a user search engine.
 *
 */
@InternalApi
public class BaseUserManager extends UserManager implements LoginListener {

    /**
     * Keys of built-in account attributes; init rejects any registered field whose key collides
     * with one of these.
     */
    public static final List<String> RESERVED_FIELD_KEYS = Collections.unmodifiableList( Arrays.asList( "useraccountid",
                                                                                                 "active",
                                                                                                 "loginsettings",
                                                                                                 "loginid",
                                                                                                 "authgroupname",
                                                                                                 "permissions",
                                                                                                 "useraccounttype",
                                                                                                 "lastaccess" ) );

    /**
     * Binary data key under which userLoggedIn stores a JSON map from lower-cased login source to
     * that source's role names; loadRolesMap reads it back.
     */
    public static final BinaryDataKey ROLES_KEY = new BinaryDataKey( "roles", false );

    /**
     * Cache-backed wrapper around the raw persistence; every read and write this manager performs
     * on accounts goes through it so cached and stored state stay consistent.
     */
    private final UserPersistenceWithCache cachedPersistence;

    /**
     * Raw persistence, kept only to build the search data cache in init.
     */
    private final UserPersistence persistence;

    /**
     * Holds the registered UserEventListener instances; events are dispatched only after the
     * corresponding lock has been released.
     */
    private final EventDispatcher<UserEventListener> listenerDispatcher = new EventDispatcher<>();

    /**
     * Only the write half of a new ReentrantReadWriteLock is kept, so this acts as one exclusive
     * lock shared by all accounts; login settings updates and activation changes use it because
     * they check login settings against other accounts, which a per-account lock would not
     * serialize.
     */
    private final ReentrantReadWriteLock.WriteLock writeLock = new ReentrantReadWriteLock().writeLock();

    /**
     * Stays null until init runs; init also uses it as the marker that initialization has already
     * happened.
     */
    private List<UserField<Object>>  fields;

    private UserSearchDataCache      searchDataCache;

    private UserSearchEngine         searchEngine;

    /**
     * Built in memory by init; getUserAccount returns it for PRIVILEGED_ACCOUNT_ID without
     * touching persistence, and most mutating methods reject that ID.
     */
    private UserAccount              privilegedAccount;

    /**
     * Forwards each event to the given log; disableLoggingEvents swaps in a wrapper that drops
     * events.
     */
    private UsersAndGroupsEventLogWrapper eventLogWrapper = ( log, message, guid, args ) -> log.log( message, guid, args );

    /**
     * Starts at one and is counted down exactly once, in the finally block of the init thread, so
     * waiters are released whether initialization succeeded or threw.
     */
    private CountDownLatch searchEngineInitLatch = new CountDownLatch( 1 );

    /**
     * Creates an instance of BaseUserManager, using the passed persistence and search engine.
     *
     * @param persistence  A user persistence, must not be null.
     * @param searchEngine An user search engine, must not be null.
     */
    public BaseUserManager( UserPersistence persistence, UserSearchEngine searchEngine ) {
        super();

        // Both arguments are checked before any field is set; the cached wrapper is created here
        // but only initialized in init.
        if( persistence == null ) {
            throw new IllegalArgumentException( "persistence must not be null" );
        }
        if( searchEngine == null ) {
            throw new IllegalArgumentException( "search engine must not be null" );
        }
        this.cachedPersistence = new UserPersistenceWithCache( persistence );
        this.persistence = persistence;
        this.searchEngine = searchEngine;
    }

    /**
     * Disables the logging of events.
     */
    public void disableLoggingEvents() {
        // Every later eventLogWrapper.log call in this class becomes a no-op; listener dispatch is
        // unaffected.
        eventLogWrapper = ( log, message, guid, args ) -> {
            // do nothing
        };
    }

    /**
     * Initialized the user manager with a list of available fields. Must only be called once.
     *
     * @param fields List of fields that can be used in the user accounts.
     * @throws IOException in case of an error during initialization.
     */
    @SuppressWarnings( "unchecked" )
    public void init( List<UserField<Object>> fields ) throws IOException {
        // Argument checks run before the already-initialized check, so a repeated call with
        // invalid fields gets IllegalArgumentException rather than IllegalStateException.
        if( fields == null ) {
            throw new IllegalArgumentException( "list of fields must not be null" );
        }
        UsersAndGroups.throwIfRegisteredFieldsHaveNonUniqueKeys( fields, UserField.class );
        UsersAndGroups.throwIfKeysOfRegisteredFieldsCollideWithReservedKeys( RESERVED_FIELD_KEYS, fields, UserField.class );

        if( this.fields != null ) {
            throw new IllegalStateException( "user manager is already initialized" );
        }
        // A defensive, unmodifiable copy, so later changes to the caller's list do not affect
        // fields, getAllFields or getField.
        this.fields = Collections.unmodifiableList( new ArrayList<>( fields ) );
        cachedPersistence.init( this.fields );

        searchDataCache = new UserSearchDataCache( persistence, this.fields );

        // Each field first gets its privileged-user value; then first name and view config are
        // overwritten, the view config holding an advanced ConfigViewConfig serialized to JSON.
        MutableUserData privilegedData = new MutableUserData();
        this.fields.forEach( ( field ) -> privilegedData.put( field, field.getValueForPrivilegedUser() ) );
        ConfigViewConfig viewConfig = new ConfigViewConfig();
        viewConfig.setAdvanced( true );
        privilegedData.put( UsersAndGroups.FIELD_FIRSTNAME, "PrivilegedAccount" );
        privilegedData.put( UsersAndGroups.USERFIELD_CONFIG_VIEWCONFIG, new Json().toJson( viewConfig ) );

        // The privileged account is an active Administrator with no login settings and no
        // permissions; it lives only in memory and is never saved through persistence.
        privilegedAccount = UserAccount.createForActiveUser( PRIVILEGED_ACCOUNT_ID,
                                                             UserAccountType.Administrator,
                                                             0,
                                                             0,
                                                             privilegedData,
                                                             Collections.emptyList(),
                                                             Collections.emptySet() );

        // Search engine initialization runs on a separate thread so init returns without waiting
        // for indexing. Any Throwable is logged as fatal, and the latch is still counted down, so
        // callers waiting in ensureFactoryLoaded are released in either case.
        new Thread( "User Search Engine Init" ) {
            @Override
            public void run() {
                try {
                    searchEngine.init( cachedPersistence, searchDataCache, BaseUserManager.this.fields );
                } catch( Throwable throwable ) {
                    LogManager.getApplicationLogger().fatal( throwable );
                } finally {
                    searchEngineInitLatch.countDown();
                }
            }
        }.start();
    }

    /**
     * Blocks until the init thread has finished. On a GUI thread it throws
     * ServiceUnavailableException instead of blocking. An interrupt ends the wait and the engine
     * is returned anyway. If init was never called, the latch is never counted down and non-GUI
     * callers wait indefinitely.
     */
    private UserSearchEngine ensureFactoryLoaded() {
        if( searchEngineInitLatch.getCount() > 0 ) {
            if( ThreadUtils.isGuiThread() ) {
                throw new ServiceUnavailableException();
            }
            try {
                searchEngineInitLatch.await();
            } catch( InterruptedException e ) {
                // do nothing
            }
        }
        return searchEngine;
    }

    @Override
    public UserAccount createUserAccount( UserAccountType userAccountType, MutableUserData userData ) {
        // Both arguments are required; only the registered fields are copied out of userData.
        if( userAccountType == null ) {
            throw new IllegalArgumentException( "account type must not be null" );
        }
        if( userData == null ) {
            throw new IllegalArgumentException( "user data must not be null" );
        }
        userData = userData.copyWithSpecifiedFieldsOnly( fields, true );
        // An Administrator account always gets the fixed MASTER_ACCOUNT_ID; every other type gets
        // a newly generated GUID.
        GUID id = UserAccountType.Administrator.equals( userAccountType ) ? MASTER_ACCOUNT_ID : GUID.generateNew();
        // New accounts are saved as active, with the current time and zero as the two numeric
        // arguments.
        UserAccount newUserAccount = cachedPersistence.saveNew( id,
                                                                userAccountType,
                                                                System.currentTimeMillis(),
                                                                0,
                                                                true,
                                                                userData );
        // The search data cache is told about the account before the event is logged and before
        // listeners run.
        searchDataCache.userCreated( newUserAccount );

        // Log event
        eventLogWrapper.log( UsersAndGroupsEventLog.UserCreated, newUserAccount.getID(), newUserAccount.getDisplayName() );

        // Exceptions thrown by a listener are caught and logged inside the lambda, so they never
        // reach this caller.
        listenerDispatcher.dispatchEvent( ( listener ) -> {
            try {
                listener.userAccountCreated( newUserAccount );
            } catch( Exception exception ) {
                UsersAndGroups.LOGGER.error( exception );
            }
        } );
        return newUserAccount;
    }

    @Override
    public void updateUserData( GUID accountID, MutableUserData userData ) {
        // The privileged account cannot be updated; any other ID must exist, which is checked
        // under the lock.
        checkNotNull( accountID, "accountID" );
        checkNotPrivilegedAccount( accountID );
        if( userData == null ) {
            throw new IllegalArgumentException( "user data must not be null" );
        }

        final UserAccount currentAccount;
        final UserAccount updatedAccount;
        // The account's semaphore is both held as a resource and used as a monitor, the pattern
        // every per-account change in this class follows; load, compare and write happen under it
        // so a concurrent change cannot slip in between.
        try( ThreadUtils.Semaphore semaphore = getAccountSemaphore( accountID ) ) {
            synchronized( semaphore ) {
                currentAccount = getUserAccount( accountID );
                checkAccountExists( currentAccount, accountID );

                // Unlike createUserAccount, this copy passes false, and only the registered fields
                // are kept.
                userData = userData.copyWithSpecifiedFieldsOnly( fields, false );
                UserDataDifferenceChecker.UserDataCheckResult checkResult = UserDataDifferenceChecker.check( currentAccount, userData );
                // When nothing differs, the method returns without writing, without changing last
                // modified, and without any event or log entry.
                if( checkResult == UserDataDifferenceChecker.UserDataCheckResult.NO_DIFFERENCES ) {
                    // do not set last modified if there are no differences
                    return;
                }
                updatedAccount = cachedPersistence.updateData( accountID, System.currentTimeMillis(), userData );

                // The search data cache is updated only when indexed data changed; other
                // differences are persisted without touching it.
                if( checkResult == UserDataDifferenceChecker.UserDataCheckResult.DIFFERENT_INDEXED_DATA ) {
                    searchDataCache.userUpdated( currentAccount, updatedAccount );
                }
            }
        }

        listenerDispatcher.dispatchEvent( ( listener ) -> {
            try {
                listener.userAccountUpdated( currentAccount, updatedAccount );
            } catch( Exception exception ) {
                UsersAndGroups.LOGGER.error( exception );
            }
        } );

        // Log event
        for( UserField<Object> field : fields ) {
            if( userData.containsField( field ) ) {
                Object oldValue = currentAccount.getValue( field );
                Object newValue = userData.get( field );
                if( field.isValueChangeLoggable() && !Objects.equals( oldValue, newValue ) ) {
                    if( field.getKey().equals( UsersAndGroups.FIELD_USER_LOCKED.getKey() ) ) {
                        if( newValue != null ) {
                            eventLogWrapper.log( UsersAndGroupsEventLog.UserBlockingNoticeSet,
                                                 accountID,
                                                 updatedAccount.getDisplayName(),
                                                 newValue );
                        } else {
                            eventLogWrapper.log( UsersAndGroupsEventLog.UserBlockingNoticeRemoved,
                                                 accountID,
                                                 updatedAccount.getDisplayName() );
                        }
                    } else {
                        eventLogWrapper.log( UsersAndGroupsEventLog.UserDataChanged,
                                             accountID,
                                             updatedAccount.getDisplayName(),
                                             field.getKey() );
                    }
                }
            }
        }
    }

    @Override
    public void updateLoginSettings( GUID accountID, List<LoginSettings> settingsToAdd, List<LoginSettings> settingsToRemove ) {
        checkNotNull( accountID, "accountID" );
        checkNotPrivilegedAccount( accountID );

        // Both lists are required and may not contain null; if both are empty, nothing is locked,
        // written or logged.
        UsersAndGroups.throwIfNullOrContainsNull( settingsToAdd, "list \"settingsToAdd\"" );
        UsersAndGroups.throwIfNullOrContainsNull( settingsToRemove, "list \"settingsToRemove\"" );

        if( !settingsToAdd.isEmpty() || !settingsToRemove.isEmpty() ) {
            UserAccount currentAccount;
            UserAccount updatedAccount;
            try {
                // The global write lock is used instead of the account semaphore because
                // checkLoginSettingsUnassigned looks at other accounts' settings and must not race
                // with another account taking the same login.
                writeLock.lock();
                currentAccount = getUserAccount( accountID );
                checkAccountExists( currentAccount, accountID );
                // Only the settings being added are checked; removing settings can never create a
                // conflict.
                checkLoginSettingsUnassigned( accountID, settingsToAdd );
                updatedAccount = cachedPersistence.updateLoginSettings( accountID,
                                                                        System.currentTimeMillis(),
                                                                        settingsToAdd,
                                                                        settingsToRemove );
                searchDataCache.userUpdated( currentAccount, updatedAccount );
            } finally {
                writeLock.unlock();
            }

            listenerDispatcher.dispatchEvent( ( listener ) -> {
                try {
                    listener.userAccountUpdated( currentAccount, updatedAccount );
                } catch( Exception exception ) {
                    UsersAndGroups.LOGGER.error( exception );
                }
            } );

            // Log event
            for( LoginSettings loginSettings : settingsToAdd ) {
                eventLogWrapper.log( UsersAndGroupsEventLog.UserLoginAdded,
                                     accountID,
                                     updatedAccount.getDisplayName(),
                                     loginSettings.getLoginSource() + '|' + loginSettings.getLoginID() );
            }
            for( LoginSettings loginSettings : settingsToRemove ) {
                eventLogWrapper.log( UsersAndGroupsEventLog.UserLoginRemoved,
                                     accountID,
                                     updatedAccount.getDisplayName(),
                                     loginSettings.getLoginSource() + '|' + loginSettings.getLoginID() );
            }
        }
    }

    /// check if given login settings are still unassigned
    private void checkLoginSettingsUnassigned( GUID accountID, List<LoginSettings> loginSettings ) {
        // Returns quietly when nothing conflicts; otherwise only the first conflicting setting is
        // reported in the exception.
        List<LoginSettings> conflictingSettings = filterConflictingLoginSettings( accountID, loginSettings );
        if( conflictingSettings.isEmpty() ) {
            return;
        }

        LoginSettings conflictingSetting = conflictingSettings.get( 0 );
        String loginSource = conflictingSetting.getLoginSource();
        // The raw login source is replaced by the display name of the first authentication
        // description whose "provider" setting equals it. Descriptions that throw are skipped. If
        // none matches, the raw source appears in the message.
        for( AuthenticationDescription description : LoginManager.getAllAuthenticationDescriptions() ) {
            try {
                if( Objects.equals( description.getSettings().get( "provider" ), loginSource ) ) {
                    loginSource = description.getDisplayName();
                    break;
                }
            } catch( Throwable ex ) {
                // simply try next
            }
        }
        String message = UsersAndGroups.MSG.getMsg( "error.alreadyAssignedLoginSettings",
                                                    loginSource,
                                                    conflictingSetting.getDisplayName() );
        throw new IllegalArgumentException( message );
    }

    @Override
    public void updateUserPermissions( GUID accountID,
                                       Set<Permission> permissionsToAdd,
                                       Set<Permission> permissionsToRemove ) {
        // Rejects the privileged ID and null sets or null elements before anything is filtered.
        checkNotNull( accountID, "accountID" );
        checkNotPrivilegedAccount( accountID );
        UsersAndGroups.throwIfNullOrContainsNull( permissionsToAdd, "set \"permissionsToAdd\"" );
        UsersAndGroups.throwIfNullOrContainsNull( permissionsToRemove, "set \"permissionsToRemove\"" );

        // filter permissions with keys that are not existing anymore
        Predicate<Permission> keyIsExisting = ( p ) -> {
            try {
                Permission.valueOf( p.getKey() );
                return true;
            } catch( IllegalArgumentException e ) {
                return false;
            }
        };
        permissionsToAdd = permissionsToAdd.stream().filter( keyIsExisting ).collect( Collectors.toSet() );
        permissionsToRemove = permissionsToRemove.stream().filter( keyIsExisting ).collect( Collectors.toSet() );

        Set<String> keysToAdd = permissionsToAdd.stream().map( Permission::getKey ).collect( Collectors.toSet() );
        Set<String> keysToRemove = permissionsToRemove.stream().map( Permission::getKey ).collect( Collectors.toSet() );

        final UserAccount currentAccount;
        final UserAccount updatedAccount;
        try( ThreadUtils.Semaphore semaphore = getAccountSemaphore( accountID ) ) {
            synchronized( semaphore ) {
                currentAccount = getUserAccount( accountID );
                checkAccountExists( currentAccount, accountID );

                // The net result is computed as add-then-remove, so a permission in both sets ends
                // up removed. Example: current {A}, add {A}, remove {} gives {A}, which equals the
                // current set, so the method returns with no write, log or event.
                Set<Permission> permissions = new HashSet<>( currentAccount.getPermissions() );
                permissions.addAll( permissionsToAdd );
                permissions.removeAll( permissionsToRemove );
                if( permissions.equals( currentAccount.getPermissions() ) ) {
                    // do not set last modified if there are no differences
                    return;
                }

                // Persistence receives the key sets rather than the computed permission set.
                updatedAccount = cachedPersistence.updatePermissions( accountID,
                                                                      System.currentTimeMillis(),
                                                                      keysToAdd,
                                                                      keysToRemove );

                searchDataCache.userUpdated( currentAccount, updatedAccount );
            }
        }

        // Log event
        if( keysToAdd.size() > 0 ) {
            eventLogWrapper.log( UsersAndGroupsEventLog.UserPermissionsAdded,
                                 accountID,
                                 currentAccount.getDisplayName(),
                                 keysToAdd );
        }
        if( keysToRemove.size() > 0 ) {
            eventLogWrapper.log( UsersAndGroupsEventLog.UserPermissionsRemoved,
                                 accountID,
                                 currentAccount.getDisplayName(),
                                 keysToRemove );
        }

        listenerDispatcher.dispatchEvent( ( listener ) -> {
            try {
                listener.userAccountUpdated( currentAccount, updatedAccount );
            } catch( Exception exception ) {
                UsersAndGroups.LOGGER.error( exception );
            }
        } );
    }

    /**
     * Read all roles of the user and return the union of all roles.
     *
     * @param persistence the persistence to read the roles from
     * @param accountID the ID of the user account
     * @return a set of all roles this user has
     */
    public static Set<String> loadAuthGroupNames( UserPersistence persistence, GUID accountID ) {
        // Flattens the per-source roles map into one set. Example: {"ldap": [a, b], "saml": [b,
        // c]} gives {a, b, c}. With no stored roles the result is empty.
        Set<String> authGroups = new HashSet<>();
        for( Set<String> set : loadRolesMap( persistence, accountID ).values() ) {
            authGroups.addAll( set );
        }
        return authGroups;
    }

    /**
     * Returns a new mutable HashMap when no roles data is stored, because userLoggedIn puts into
     * the returned map. JSON and IO failures are rethrown as PersistenceException.
     */
    private static Map<String, Set<String>> loadRolesMap( UserPersistence persistence, GUID accountID ) {
        try( InputStream rolesIn = persistence.loadBinaryData( accountID, ROLES_KEY.getKey() ) ) {
            if( rolesIn == null ) {
                return new HashMap<>();
            }
            return new Json().fromJson( new UTF8StreamReader( rolesIn ),
                                        new JsonParameterizedType( Map.class,
                                                                   String.class,
                                                                   new JsonParameterizedType( Set.class, String.class ) ) );
        } catch( JsonException | IOException e ) {
            throw new PersistenceException( e );
        }
    }

    @Override
    public void deleteUserAccount( GUID accountID ) {
        checkNotNull( accountID, "accountID" );
        checkNotPrivilegedAccount( accountID );

        // Deleting an unknown account is a silent no-op. An account whose locked field has any
        // value is refused, with that value HTML-encoded into the message.
        UserAccount currentAccount = getUserAccount( accountID );
        if( currentAccount == null ) {
            return;
        }
        // locked users cannot be deleted
        String lockedValue = currentAccount.getValue( UsersAndGroups.FIELD_USER_LOCKED );
        if( lockedValue != null ) {
            throw new IllegalArgumentException( "Cannot delete because user is LOCKED: " + StringFunctions.encodeHTML( lockedValue ) );
        }

        // dispatch event and wait for the listeners before deleting
        listenerDispatcher.dispatchEventAndWait( ( listener ) -> listener.userAccountBeforeDeleted( currentAccount ) );

        final Set<String> authGroupsOfUser;
        try( ThreadUtils.Semaphore semaphore = getAccountSemaphore( accountID ) ) {
            synchronized( semaphore ) {
                // Auth group names are read inside the lock before deletion, because they are
                // still needed afterwards for the search data cache and AuthGroupManager.
                authGroupsOfUser = loadAuthGroupNames( cachedPersistence, accountID );
                cachedPersistence.delete( accountID );
                searchDataCache.userDeleted( currentAccount, authGroupsOfUser );
            }
        }

        // Called with the user's former groups and an empty set as the new groups, outside the
        // account lock.
        AuthGroupManager.getInstance().doAfterUserWasRemoved( authGroupsOfUser, Collections.emptySet() );

        // Log event
        eventLogWrapper.log( UsersAndGroupsEventLog.UserDeleted, accountID, currentAccount.getDisplayName() );

        listenerDispatcher.dispatchEvent( ( listener ) -> {
            try {
                listener.userAccountDeleted( currentAccount );
            } catch( Exception ex ) {
                UsersAndGroups.LOGGER.error( ex );
            }
        } );
    }

    @Override
    public void setUserAccountActive( GUID accountID ) {
        setAccountActiveState( accountID, true );
    }

    @Override
    public void setUserAccountInactive( GUID accountID ) {
        // Only deactivation is blocked for the master account; activation goes through unchanged.
        if( MASTER_ACCOUNT_ID.equals( accountID ) ) {
            throw new IllegalArgumentException( "Master Account can not be deactivated." );
        }
        setAccountActiveState( accountID, false );
    }

    /**
     * Shared by activation and deactivation. It uses the global write lock because reactivation
     * checks login settings across accounts. If the account already has the requested state, the
     * method returns without a write, log or event.
     */
    private void setAccountActiveState( GUID accountID, boolean activate ) {
        checkNotNull( accountID, "accountID" );
        checkNotPrivilegedAccount( accountID );

        UserAccount currentAccount;
        UserAccount updatedAccount;
        try {
            writeLock.lock();
            currentAccount = getUserAccount( accountID );
            checkAccountExists( currentAccount, accountID );
            if( currentAccount.isActive() == activate ) {
                // the account already has the requested state
                return;
            }

            // Only activation is checked: an inactive account may hold login settings that another
            // active account received meanwhile, and reactivating it would make two active
            // accounts share a login.
            if( activate ) {
                checkLoginSettingsUnassigned( accountID, currentAccount.getLoginSettings() );
            }

            updatedAccount = cachedPersistence.setAccountActive( accountID, System.currentTimeMillis(), activate );
            searchDataCache.userUpdated( currentAccount, updatedAccount );
        } finally {
            writeLock.unlock();
        }

        // Log event
        if( activate ) {
            eventLogWrapper.log( UsersAndGroupsEventLog.UserReactivated, accountID, updatedAccount.getDisplayName() );
        } else {
            eventLogWrapper.log( UsersAndGroupsEventLog.UserDeactivated, accountID, updatedAccount.getDisplayName() );
        }

        listenerDispatcher.dispatchEvent( ( listener ) -> {
            try {
                if( activate ) {
                    listener.userAccountReactivated( updatedAccount );
                } else {
                    listener.userAccountDeactivated( updatedAccount );
                }
            } catch( Exception ex ) {
                UsersAndGroups.LOGGER.error( ex );
            }
        } );
    }

    @Override
    public InputStream getBinaryData( GUID accountID, BinaryDataKey key ) {
        checkNotNull( accountID, "accountID" );
        checkNotPrivilegedAccount( accountID );
        if( key == null ) {
            throw new IllegalArgumentException( "key must not be null" );
        }

        try( ThreadUtils.Semaphore semaphore = getAccountSemaphore( accountID ) ) {
            synchronized( semaphore ) {
                return cachedPersistence.loadBinaryData( accountID, key.getKey() );
            }
        }
    }

    @Override
    public void storeBinaryData( GUID accountID, BinaryDataKey key, InputStream inputStream ) {
        checkNotNull( accountID, "accountID" );
        checkNotPrivilegedAccount( accountID );
        if( key == null ) {
            throw new IllegalArgumentException( "key must not be null" );
        }
        if( inputStream == null ) {
            throw new IllegalArgumentException( "input stream must not be null" );
        }

        // Existence is checked once before locking and again inside the lock, since the account
        // can be deleted in between. Passing null to checkAccountExists throws the same message as
        // the first check.
        UserAccount currentAccount = getUserAccount( accountID );
        checkAccountExists( currentAccount, accountID );
        try( ThreadUtils.Semaphore semaphore = getAccountSemaphore( accountID ) ) {
            synchronized( semaphore ) {
                // user still exists?
                if( !cachedPersistence.hasUserDataFor( accountID ) ) {
                    checkAccountExists( null, accountID );
                }

                cachedPersistence.saveBinaryData( accountID, key.getKey(), inputStream );
                // Whether last modified is updated depends on the key; the UserDataChanged log
                // entry is written either way, using the display name read before the write.
                if( key.shouldUpdateLastModified() ) {
                    cachedPersistence.setLastModified( accountID, System.currentTimeMillis() );
                }
            }
        }

        // Log event
        eventLogWrapper.log( UsersAndGroupsEventLog.UserDataChanged,
                             accountID,
                             currentAccount.getDisplayName(),
                             key.getKey() );
    }

    @Override
    public void deleteBinaryData( GUID accountID, BinaryDataKey key ) {
        checkNotNull( accountID, "accountID" );
        checkNotPrivilegedAccount( accountID );
        if( key == null ) {
            throw new IllegalArgumentException( "key must not be null" );
        }

        // A missing account is a no-op. Unlike storeBinaryData, existence is not rechecked inside
        // the lock.
        UserAccount currentAccount = getUserAccount( accountID );
        if( currentAccount == null ) {
            // accounts that don't exist anymore do not have binary data
            return;
        }

        try( ThreadUtils.Semaphore semaphore = getAccountSemaphore( accountID ) ) {
            synchronized( semaphore ) {
                cachedPersistence.deleteBinaryData( accountID, key.getKey() );
                if( key.shouldUpdateLastModified() ) {
                    cachedPersistence.setLastModified( accountID, System.currentTimeMillis() );
                }
            }
        }

        // Log event
        eventLogWrapper.log( UsersAndGroupsEventLog.UserDataChanged,
                             accountID,
                             currentAccount.getDisplayName(),
                             key.getKey() );
    }

    @Override
    public UserAccount getUserAccount( GUID accountID ) {
        // The privileged ID is tested before the null check and served from memory. Any other ID
        // goes to the cached persistence, and callers treat a null result as a nonexistent
        // account.
        if( PRIVILEGED_ACCOUNT_ID.equals( accountID ) ) {
            return privilegedAccount;
        }
        checkNotNull( accountID, "accountID" );
        return cachedPersistence.load( accountID );
    }

    @Override
    public List<UserAccount> getUserAccounts( List<GUID> accountIDs ) {
        // The list must be non-null with no null elements; privileged IDs are not special-cased
        // here.
        UsersAndGroups.throwIfNullOrContainsNull( accountIDs, "list \"accountIDs\"" );
        return cachedPersistence.load( accountIDs );
    }

    @Override
    public Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey filterForBinaryData ) {
        // A null filter is passed to the persistence as a null key.
        String key = filterForBinaryData == null ? null : filterForBinaryData.getKey();
        return cachedPersistence.getUserAccountIdIterator( key );
    }

    @Override
    public void registerListener( UserEventListener listener ) {
        listenerDispatcher.registerListener( listener );
    }

    @Override
    public void unregisterListener( UserEventListener listener ) {
        listenerDispatcher.unregisterListener( listener );
    }

    @Override
    public List<UserField<?>> getAllFields() {
        // An unchecked view of the same unmodifiable list, returned without copying; it is null
        // before init.
        return (List<UserField<?>>) (List<?>) fields;
    }

    @Override
    public UserField<Object> getField( String key ) {
        // Keys are matched case-insensitively, and the first match wins; a null or unknown key
        // returns null.
        for( UserField<Object> field : fields ) {
            if( field.getKey().equalsIgnoreCase( key ) ) {
                return field;
            }
        }
        return null;
    }

    @Override
    public SearchResult<GUID> search( final String phrase,
                                      final List<SearchExpression> expressions,
                                      final List<SearchExpression> boostingExpressions,
                                      final int maxEntries,
                                      @Nullable SearchID previousSearch ) {
        // All arguments are validated before waiting for the search engine, so bad input fails
        // fast even during initialization.
        if( phrase == null ) {
            throw new IllegalArgumentException( "phrase must not be null" );
        }
        if( expressions == null ) {
            throw new IllegalArgumentException( "list of additional expressions must not be null" );
        }
        if( boostingExpressions == null ) {
            throw new IllegalArgumentException( "list of boosting expressions must not be null" );
        }
        if( maxEntries <= 0 ) {
            throw new IllegalArgumentException( "max number of search result entries must be greater than zero" );
        }
        return ensureFactoryLoaded().search( phrase, expressions, boostingExpressions, maxEntries, previousSearch );
    }

    @Override
    public IndexSearchEngine<GUID> getSearchEngine() {
        // Blocks like every search entry point until search engine initialization has finished.
        return ensureFactoryLoaded().getSearchEngine();
    }

    /**
     * Searches the IDs of active user accounts with the given login settings.
     *
     * @param loginSource id of the login source
     * @param loginID ID used for the login
     * @return the search result
     */
    public SearchResult<GUID> findActiveUserAccountID( String loginSource, String loginID ) {
        return ensureFactoryLoaded().findActiveUserAccount( loginSource, loginID );
    }

    /**
     * The search is done only in active user accounts.
     *
     * @param loginSource id of the login source
     * @param loginID ID used for the login
     * @return null if no one found
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public UserAccount findActiveUserAccount( String loginSource, String loginID ) {
        // The master/Master login pair is answered directly with the master account, without a
        // search.
        if( "master".equals( loginSource ) && "Master".equals( loginID ) ) {
            return getUserAccount( MASTER_ACCOUNT_ID );
        }
        SearchResult<GUID> searchResult = ensureFactoryLoaded().findActiveUserAccount( loginSource, loginID );

        UserAccount userAccount = null;
        List<GUID> foundUserIDs = new ArrayList<>();
        boolean isPartialResult = searchResult.isPartialResult();
        boolean isMoreThanOneFound = false;
        String loginToLookFor = SearchTagLoginSettings.settingsAsToken( loginSource, loginID );
        // The index result is verified: an account counts only if it exists, is active, and has a
        // login setting for this source whose token equals the token built from the query.
        Predicate<UserAccount> settingsMatchPredicate = ( ua ) -> {
            return ua.getLoginSettingsFor( loginSource ).stream().anyMatch( ( s ) -> {
                return SearchTagLoginSettings.settingsAsToken( s.getLoginSource(), s.getLoginID() )
                                             .equals( loginToLookFor );
            } );
        };
        // Any hit that fails verification marks the result as partial, meaning the index is out of
        // date. Example: hits X (verified) and Y (deleted) return X and trigger a reindex.
        for( SearchResultEntry<GUID> searchResultEntry : searchResult.getEntries() ) {
            UserAccount account = getUserAccount( searchResultEntry.getId() );
            // only existing, active accounts with matching login settings are accepted
            if( account != null && account.isActive() && settingsMatchPredicate.test( account ) ) {
                if( userAccount == null ) {
                    userAccount = account;
                } else {
                    isMoreThanOneFound = true;
                }
                foundUserIDs.add( account.getID() );
            } else {
                // the index is not up to date
                isPartialResult = true;
            }
        }

        // Several verified accounts are logged as an error, but the first verified one is still
        // returned.
        if( isMoreThanOneFound ) {
            String message = String.format( "found more than one active user account with assigned login settings: "
                                            + "loginSource=\"%s\" loginID=\"%s\" userAccountIDs=\"%s\"",
                                            loginSource,
                                            loginID,
                                            foundUserIDs.toString() );
            UsersAndGroups.LOGGER.error( message );
        }

        // A partial result triggers reindexing of both the user and the auth group search engines;
        // the verified account, or null, is still returned.
        if( isPartialResult ) {
            StringBuilder message = new StringBuilder();
            message.append( "process of reindexing the search engine is going to be started because at least one user");
            message.append( " account has been false matched ");
            message.append( "during search for active account with assigned login settings: " );
            message.append( "loginSource=\"" ).append( loginSource ).append( "\" loginID=\"" ).append( loginID ).append( "\" " );
            UsersAndGroups.LOGGER.error( message.toString() );

            getSearchEngine().reIndexAsync();
            // reindex also AuthGroups
            UserGroupManager.getInstance().getSearchEngine().reIndexAsync();
        }
        return userAccount;
    }

    @Override
    public void userLoggedIn( @Nonnull UserAccount userAccount, @Nonnull LoginProcessor loginProcessor ) {
        // With LoginRoles, the processor's roles are used, keeping only valid group names.
        // Otherwise every auth group that has permissions is tested through isWebUserInRole.
        Set<String> roles = new HashSet<>();
        if( loginProcessor instanceof LoginRoles ) {
            Set<String> lpRoles = ( (LoginRoles)loginProcessor ).getRoles();
            for( String role : lpRoles ) {
                if( UserGroupKey.isValidGroupName( role ) ) {
                    roles.add( role );
                }
            }
        } else {
            // without LoginRoles the login processor is asked for each auth group with permissions
            for( String role : UserGroupManager.getInstance().getNamesOfAuthGroupsWithPermissions() ) {
                if( loginProcessor.isWebUserInRole( role ) ) {
                    roles.add( role );
                }
            }
        }
        GUID accountID = userAccount.getID();
        setCurrentUserAccountID( accountID );

        // The lower-cased login source is the map key, so role sets from different sources are
        // kept apart and only this source's entry is replaced.
        String loginSource = loginProcessor.getLoginSource().toLowerCase();
        final Set<String> oldRoles;
        try( ThreadUtils.Semaphore semaphore = getAccountSemaphore( accountID ) ) {
            synchronized( semaphore ) {
                // update last access
                long newLastAccess = System.currentTimeMillis();
                // Last access is written on every login, even when the roles turn out unchanged.
                cachedPersistence.setLastAccess( accountID, newLastAccess );
                searchDataCache.userAccountLastAccessUpdated( accountID, userAccount.getLastAccess(), newLastAccess );

                // check if we have to store something
                Map<String, Set<String>> map = loadRolesMap( cachedPersistence, accountID );
                // A missing entry counts as an empty set. Example: a first login from a source
                // that grants no roles compares equal, so nothing is stored or logged.
                oldRoles = map.getOrDefault( loginSource, Collections.emptySet() );
                if( roles.equals( oldRoles ) ) {
                    return;
                }

                // update roles
                map.put( loginSource, roles );
                // The whole map is rewritten as UTF-8 JSON, which preserves entries for other
                // login sources.
                byte[] rolesBytes = new Json().toJson( map ).getBytes( StandardCharsets.UTF_8 );
                cachedPersistence.saveBinaryData( accountID, ROLES_KEY.getKey(), new FastByteArrayInputStream( rolesBytes ) );

                searchDataCache.userAuthGroupNamesUpdated( accountID, oldRoles, roles );
            }
        }
        // Called with the old and new role sets for this source after the lock is released.
        AuthGroupManager.getInstance().doAfterUserWasRemoved( oldRoles, roles );

        // Log event
        eventLogWrapper.log( UsersAndGroupsEventLog.UserDataChanged,
                             accountID,
                             userAccount.getDisplayName(),
                             ROLES_KEY.getKey() );
    }

    @Override
    public LoginProcessor getNonSessionLoginProcessor( final GUID accountID ) {
        checkNotNull( accountID, "accountID" );
        checkNotPrivilegedAccount( accountID );

        final String loginIDValue;
        final String loginSourceValue;

        // Login ID and source come from the first login setting only; for a missing account, or
        // one without settings, both stay null.
        UserAccount userAccount = getUserAccount( accountID );
        String loginIDValueTmp = null;
        String loginSourceValueTmp = null;
        if( userAccount != null ) {
            List<LoginSettings> loginSettings = userAccount.getLoginSettings();
            if( loginSettings.size() > 0 ) {
                LoginSettings settings = loginSettings.get( 0 );
                loginIDValueTmp = settings.getLoginID();
                loginSourceValueTmp = settings.getLoginSource();
            }
        }
        loginIDValue = loginIDValueTmp;
        loginSourceValue = loginSourceValueTmp;

        // The auth groups are snapshotted now, so the returned processor does not see later role
        // changes.
        final Set<String> authGroups = getAuthGroupsForUser( accountID );

        return new LoginProcessor( null ) {

            @Override
            public GUID getUserAccountID() {
                return accountID;
            }

            /** {@inheritDoc} */
            @Override
            public boolean isWebUserInRole( String groupName ) {
                // Only the queried name is lower-cased, so a stored group name containing
                // uppercase letters never matches.
                return authGroups.contains( groupName.toLowerCase() );
            }

            /** {@inheritDoc} */
            @Nonnull
            @Override
            public String getLoginSource() {
                return loginSourceValue;
            }

            /** {@inheritDoc} */
            @Override
            public String getLoginID() {
                return loginIDValue;
            }
        };
    }

    @Override
    public Set<GUID> getAuthGroupMemberIDs( String name ) {
        // Null and whitespace-only names are rejected; the lookup then waits for search engine
        // initialization.
        if( name == null ) {
            throw new IllegalArgumentException( "group name must not be null" );
        } else if( name.trim().isEmpty() ) {
            throw new IllegalArgumentException( "group name must not be empty after trim" );
        }
        return ensureFactoryLoaded().findAuthGroupMembers( name );
    }

    @Override
    public Set<String> getAuthGroupsForUser( final GUID accountID ) {
        checkNotNull( accountID, "accountID" );
        checkNotPrivilegedAccount( accountID );

        // Roles are read under the account lock so a concurrent userLoggedIn rewrite is never
        // half-seen.
        try( ThreadUtils.Semaphore semaphore = getAccountSemaphore( accountID ) ) {
            synchronized( semaphore ) {
                return loadAuthGroupNames( cachedPersistence, accountID );
            }
        }
    }

    @Override
    public List<LoginSettings> findConflictingLoginSettings( GUID accountID ) {
        // The account must exist; its own login settings are then checked against all other active
        // accounts.
        UserAccount account = getUserAccount( accountID );
        checkAccountExists( account, accountID );
        return filterConflictingLoginSettings( accountID, account.getLoginSettings() );
    }

    /// returns those of the given {@code loginSettings} that are also assigned to another active account
    private List<LoginSettings> filterConflictingLoginSettings( GUID accountID, List<LoginSettings> loginSettings ) {
        List<LoginSettings> conflictingLoginSettings = new ArrayList<>();
        UserSearchEngine searchEngine = ensureFactoryLoaded();
        for( LoginSettings loginSetting : loginSettings ) {
            SearchResult<GUID> result = searchEngine.findActiveUserAccount( loginSetting.getLoginSource(),
                                                                            loginSetting.getLoginID() );
            boolean conflicting = !result.getEntries().stream().allMatch( ( r ) -> Objects.equals( r.getId(), accountID ) );
            if( conflicting ) {
                conflictingLoginSettings.add( loginSetting );
            }
        }
        return conflictingLoginSettings;
    }

    /**
     * Throws IllegalArgumentException rather than NullPointerException, with the argument name in
     * the message.
     */
    private void checkNotNull( Object object, String name ) {
        if( object == null ) {
            throw new IllegalArgumentException( name + " must not be null" );
        }
    }

    /**
     * Guards the in-memory privileged account, which has no persistent data to change.
     */
    private static void checkNotPrivilegedAccount( GUID accountID ) {
        if( PRIVILEGED_ACCOUNT_ID.equals( accountID ) ) {
            throw new IllegalArgumentException( "operation is not allowed in case of ID which is reserved " +
                                                "for privileged background processing" );
        }
    }

    /**
     * The message text comes from the localized "error.accountDoesNotExist" resource, with the ID
     * filled in.
     */
    private static void checkAccountExists( @Nullable UserAccount account, @Nonnull GUID accountID ) {
        if( account == null ) {
            throw new IllegalArgumentException( UsersAndGroups.MSG.getMsg( "error.accountDoesNotExist", accountID ) );
        }
    }

    /**
     * Returns the semaphore for the given account.
     */
    @Nonnull
    ThreadUtils.Semaphore getAccountSemaphore( GUID accountID ) {
        return ThreadUtils.getSemaphore( accountID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void hardResetPersistenceFromUsersDirectory( Path usersDir ) throws IOException {
        // The cached persistence is reset from the directory first, then the search engine is
        // asked to reindex, which waits for search engine initialization before starting.
        cachedPersistence.hardResetPersistenceFromUsersDirectory( usersDir );
        // Here we do the re-indexing
        getSearchEngine().reIndexAsync();
    }

    @Override
    public long getAccountFileSize( final GUID accountId ) {
        // Delegates directly to the cached persistence without null or privileged checks.
        return cachedPersistence.getAccountFileSize( accountId );
    }
}
